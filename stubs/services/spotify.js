// Stand-in for Spotify (not part of the mod): the accounts server accounts.spotify.com
// (authorization code flow with PKCE, refresh tokens) and the Web API api.spotify.com
// (GET /v1/me/player/currently-playing). What plays is typed; token requests are printed.
'use strict';
const crypto = require('crypto');

module.exports = svc => {
    const TOKEN_TTL = 3600, CODE_TTL = 600;
    const tokens = new Map();     // access token -> { clientId, scope, expiresAt }
    const refreshes = new Map();  // refresh token -> { clientId, scope }
    const codes = new Map();      // code -> { clientId, redirectUri, scope, challenge, expiresAt }
    let track = null;             // { artist, title, album, id, durationMs, startedAt, pausedAt }
    const now = () => Date.now();
    const log = text => svc.print('spotify-token', text);
    const fail = (res, error, description) => {
        log(`refused: ${error} ${description}`);
        svc.json(res, 400, { error, error_description: description });
    };

    function issue(clientId, scope, withRefresh) {
        const access = 'BQ' + crypto.randomBytes(60).toString('base64url');
        tokens.set(access, { clientId, scope, expiresAt: now() + TOKEN_TTL * 1000 });
        const out = { access_token: access, token_type: 'Bearer', expires_in: TOKEN_TTL, scope };
        if (withRefresh) {
            out.refresh_token = 'AQ' + crypto.randomBytes(90).toString('base64url');
            refreshes.set(out.refresh_token, { clientId, scope });
        }
        return out;
    }

    async function accounts(req, res, url) {
        if (req.method === 'GET' && url.pathname === '/authorize') {
            const q = Object.fromEntries(url.searchParams);
            if (!q.client_id) { res.writeHead(400); return res.end('INVALID_CLIENT: Invalid client'); }
            if (!/^https?:\/\//.test(q.redirect_uri || '')) { res.writeHead(400); return res.end('INVALID_CLIENT: Invalid redirect URI'); }
            const back = new URL(q.redirect_uri);
            if (q.response_type !== 'code') back.searchParams.set('error', 'unsupported_response_type');
            else if (q.code_challenge && q.code_challenge_method !== 'S256') back.searchParams.set('error', 'invalid_request');
            else {
                const code = crypto.randomBytes(96).toString('base64url');
                codes.set(code, { clientId: q.client_id, redirectUri: q.redirect_uri, scope: q.scope || '',
                    challenge: q.code_challenge || null, expiresAt: now() + CODE_TTL * 1000 });
                back.searchParams.set('code', code);
                log(`authorize client_id=${q.client_id} scope=${q.scope || ''} -> ${q.redirect_uri}`);
            }
            if (q.state) back.searchParams.set('state', q.state);
            return svc.redirect(res, back.toString());
        }
        if (req.method === 'POST' && url.pathname === '/api/token') {
            const f = await svc.form(req);
            const basic = svc.auth(req, 'Basic');
            const clientId = f.client_id || (basic ? Buffer.from(basic, 'base64').toString().split(':')[0] : '');
            if (!clientId) return fail(res, 'invalid_client', 'Invalid client');
            if (f.grant_type === 'authorization_code') {
                const c = codes.get(f.code);
                codes.delete(f.code);
                if (!c || c.expiresAt <= now() || c.clientId !== clientId) return fail(res, 'invalid_grant', 'Invalid authorization code');
                if (c.redirectUri !== f.redirect_uri) return fail(res, 'invalid_grant', 'Invalid redirect URI');
                if (c.challenge && crypto.createHash('sha256').update(f.code_verifier || '').digest('base64url') !== c.challenge)
                    return fail(res, 'invalid_grant', 'code_verifier was incorrect');
                log(`authorization_code granted to client_id=${clientId}`);
                return svc.json(res, 200, issue(clientId, c.scope, true));
            }
            if (f.grant_type === 'refresh_token') {
                const r = refreshes.get(f.refresh_token);
                if (!r || r.clientId !== clientId) return fail(res, 'invalid_grant', 'Invalid refresh token');
                log(`refresh_token granted to client_id=${clientId}`);
                return svc.json(res, 200, issue(clientId, r.scope, true));
            }
            return fail(res, 'unsupported_grant_type', `grant_type must be authorization_code or refresh_token`);
        }
        return false;
    }

    function api(req, res, url) {
        if (req.method !== 'GET' || url.pathname !== '/v1/me/player/currently-playing') return false;
        const token = svc.auth(req, 'Bearer'), t = tokens.get(token);
        const why = !token ? 'No token provided' : !t ? 'Invalid access token' : t.expiresAt <= now() ? 'The access token expired' : null;
        if (why) {
            svc.print('spotify', `currently-playing refused: ${why}`);
            return svc.json(res, 401, { error: { status: 401, message: why } });
        }
        if (!track) { res.writeHead(204); return res.end(); }
        const progress = (track.pausedAt ?? now()) - track.startedAt;
        const artist = { name: track.artist, type: 'artist' }, img = s => ({ url: `https://i.scdn.co/image/${track.id}${s}`, width: s, height: s });
        svc.json(res, 200, { timestamp: now(), context: null, progress_ms: progress % track.durationMs, is_playing: track.pausedAt == null,
            currently_playing_type: 'track', item: { id: track.id, type: 'track', name: track.title, duration_ms: track.durationMs,
                uri: `spotify:track:${track.id}`, artists: [artist],
                album: { name: track.album, artists: [artist], images: [img(640), img(300), img(64)] } } });
    }

    return {
        hosts: ['accounts.spotify.com', 'api.spotify.com'],
        http: (req, res, url) => url.hostname === 'accounts.spotify.com' ? accounts(req, res, url)
            : url.hostname === 'api.spotify.com' ? api(req, res, url) : false,
        commands: {
            'spotify-play': { args: '[<artist> | <title> [| <album>]]  (no arguments: resume)', run(rest) {
                if (!rest) {
                    if (!track) return false;
                    if (track.pausedAt != null) { track.startedAt += now() - track.pausedAt; track.pausedAt = null; }
                } else {
                    const [artist, title, album = title] = rest.split('|').map(s => s.trim());
                    if (!artist || !title) return false;
                    const hash = crypto.createHash('sha1').update(`${artist}|${title}|${album}`).digest();
                    track = { artist, title, album, id: hash.toString('base64url').slice(0, 22),
                        durationMs: 150000 + hash.readUInt32BE(0) % 120000, startedAt: now(), pausedAt: null };
                }
                svc.print('spotify', `playing ${track.artist} - ${track.title} (${track.album})`);
            } },
            'spotify-pause': { args: '', run() {
                if (track && track.pausedAt == null) track.pausedAt = now();
                svc.print('spotify', track ? 'paused' : 'nothing playing');
            } },
            'spotify-stop': { args: '', run() { track = null; svc.print('spotify', 'nothing playing'); } },
            'spotify-expire': { args: '', run() {
                for (const t of tokens.values()) t.expiresAt = 0;
                log('all access tokens expired');
            } },
        },
    };
};
