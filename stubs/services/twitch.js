// Stand-in for Twitch (not part of the mod): the OAuth server id.twitch.tv (device code flow,
// authorization code flow with optional PKCE, token validation) and the chat server
// irc-ws.chat.twitch.tv (IRC over websocket). Chat lines are typed; what the mod sends is printed.
'use strict';
const crypto = require('crypto');

module.exports = svc => {
    const DEVICE_TTL = 1800, TOKEN_TTL = 14400, CODE_TTL = 600;
    const users = new Map();      // login -> user id
    const tokens = new Map();     // access token -> { login, clientId, scopes, expiresAt }
    const devices = new Map();    // device_code -> { userCode, clientId, scopes, expiresAt, login }
    const codes = new Map();      // authorization code -> { clientId, redirectUri, scopes, login, challenge, expiresAt }
    const conns = new Set();      // chat connections
    let signedIn = 'streamer';    // the user that /oauth2/authorize signs in as
    const now = () => Date.now();
    const log = text => svc.print('twitch-token', text);
    const userId = login => users.get(login) ?? users.set(login, String(100000000 + users.size + 1)).get(login);
    const fail = (res, status, message) => { log(`refused: ${message}`); svc.json(res, status, { status, message }); };
    const scopesOf = s => (s || '').split(/[ +]/).filter(Boolean);

    function issue(login, clientId, scopes) {
        const token = svc.random(30), refresh = svc.random(50);
        tokens.set(token, { login, clientId, scopes, expiresAt: now() + TOKEN_TTL * 1000 });
        return { access_token: token, refresh_token: refresh, expires_in: TOKEN_TTL, scope: scopes, token_type: 'bearer' };
    }
    const valid = token => { const t = tokens.get(token); return t && t.expiresAt > now() ? t : null; };

    async function oauth(req, res, url) {
        const p = url.pathname;
        if (req.method === 'POST' && p === '/oauth2/device') {
            const f = { ...Object.fromEntries(url.searchParams), ...await svc.form(req) };
            if (!f.client_id) return fail(res, 400, 'missing client_id');
            const deviceCode = svc.random(40), userCode = svc.random(8, 'ABCDEFGHJKLMNPQRSTUVWXYZ');
            devices.set(deviceCode, { userCode, clientId: f.client_id, scopes: scopesOf(f.scopes), expiresAt: now() + DEVICE_TTL * 1000, login: null });
            log(`device code ${userCode} for client_id=${f.client_id} scopes=${f.scopes || ''}`);
            return svc.json(res, 200, { device_code: deviceCode, expires_in: DEVICE_TTL, interval: 5, user_code: userCode,
                verification_uri: `https://www.twitch.tv/activate?public=true&device-code=${userCode}` });
        }
        if (req.method === 'GET' && p === '/oauth2/authorize') {
            const q = Object.fromEntries(url.searchParams);
            if (!q.client_id || !q.redirect_uri) return fail(res, 400, 'missing client_id or redirect_uri');
            const back = new URL(q.redirect_uri);
            if (q.response_type !== 'code') {
                back.searchParams.set('error', 'unsupported_response_type');
            } else {
                const code = svc.random(30);
                codes.set(code, { clientId: q.client_id, redirectUri: q.redirect_uri, scopes: scopesOf(q.scope), login: signedIn,
                    challenge: q.code_challenge ? [q.code_challenge, q.code_challenge_method || 'plain'] : null, expiresAt: now() + CODE_TTL * 1000 });
                back.searchParams.set('code', code);
                back.searchParams.set('scope', scopesOf(q.scope).join(' '));
                log(`authorize client_id=${q.client_id} for ${signedIn} -> ${q.redirect_uri}`);
            }
            if (q.state) back.searchParams.set('state', q.state);
            return svc.redirect(res, back.toString());
        }
        if (req.method === 'POST' && p === '/oauth2/token') {
            const f = { ...Object.fromEntries(url.searchParams), ...await svc.form(req) };
            if (f.grant_type === 'urn:ietf:params:oauth:grant-type:device_code') {
                const d = devices.get(f.device_code);
                if (!d || d.expiresAt <= now() || d.clientId !== f.client_id) return fail(res, 400, 'invalid device code');
                if (!d.login) { log(`device code ${d.userCode} polled: authorization_pending`); return svc.json(res, 400, { status: 400, message: 'authorization_pending' }); }
                devices.delete(f.device_code);
                log(`device_code granted to ${d.login}`);
                return svc.json(res, 200, issue(d.login, d.clientId, d.scopes));
            }
            if (f.grant_type === 'authorization_code') {
                const c = codes.get(f.code);
                codes.delete(f.code);
                if (!c || c.expiresAt <= now() || c.clientId !== f.client_id) return fail(res, 400, 'Invalid authorization code');
                if (c.redirectUri !== f.redirect_uri) return fail(res, 400, 'Parameter redirect_uri does not match registered URI');
                if (c.challenge) {
                    const v = f.code_verifier || '';
                    const got = c.challenge[1] === 'S256' ? crypto.createHash('sha256').update(v).digest('base64url') : v;
                    if (!v || got !== c.challenge[0]) return fail(res, 400, 'invalid code verifier');
                }
                log(`authorization_code granted to ${c.login}`);
                return svc.json(res, 200, issue(c.login, c.clientId, c.scopes));
            }
            return fail(res, 400, `unsupported grant_type ${f.grant_type}`);
        }
        if (req.method === 'GET' && p === '/oauth2/validate') {
            const t = valid(svc.auth(req, 'OAuth') || svc.auth(req, 'Bearer'));
            if (!t) return fail(res, 401, 'invalid access token');
            log(`validate ${t.login}: ok`);
            return svc.json(res, 200, { client_id: t.clientId, login: t.login, scopes: t.scopes, user_id: userId(t.login),
                expires_in: Math.floor((t.expiresAt - now()) / 1000) });
        }
        return false;
    }

    // --- chat: IRC over websocket ---
    const COLORS = ['#FF0000', '#0000FF', '#008000', '#B22222', '#FF7F50', '#9ACD32', '#FF4500', '#2E8B57',
        '#DAA520', '#D2691E', '#5F9EA0', '#1E90FF', '#FF69B4', '#8A2BE2', '#00FF7F'];
    const colorOf = login => COLORS[crypto.createHash('md5').update(login).digest()[0] % COLORS.length];
    const send = (c, ...lines) => c.ws.readyState === 1 && c.ws.send(lines.map(l => l + '\r\n').join(''));
    const host = nick => `${nick}!${nick}@${nick}.tmi.twitch.tv`;
    const can = (c, scope) => c.scopes.includes(scope) || c.scopes.includes('chat_login');

    function parse(line) {
        let rest = line;
        if (rest[0] === '@') rest = rest.slice(rest.indexOf(' ') + 1);
        if (rest[0] === ':') rest = rest.slice(rest.indexOf(' ') + 1);
        const i = rest.indexOf(' :');
        const params = (i >= 0 ? rest.slice(0, i) : rest).split(' ').filter(Boolean);
        if (i >= 0) params.push(rest.slice(i + 2));
        return { cmd: (params.shift() || '').toUpperCase(), params };
    }

    /** a PRIVMSG from login to every other connection joined to the channel (tags if asked for) */
    function deliver(channel, login, displayName, badges, text, except) {
        const room = channel.slice(1), mod = badges.includes('moderator'), sub = badges.includes('subscriber');
        const tags = `@badge-info=;badges=${badges.map(b => b + '/1').join(',')};color=${colorOf(login)};display-name=${displayName}`
            + `;emotes=;first-msg=0;flags=;id=${crypto.randomUUID()};mod=${mod ? 1 : 0};returning-chatter=0;room-id=${userId(room)}`
            + `;subscriber=${sub ? 1 : 0};tmi-sent-ts=${now()};turbo=0;user-id=${userId(login)};user-type=${mod ? 'mod' : ''}`;
        const line = `:${host(login)} PRIVMSG ${channel} :${text}`;
        let n = 0;
        for (const c of conns) if (c !== except && c.channels.has(channel)) { send(c, c.caps.has('twitch.tv/tags') ? `${tags} ${line}` : line); n++; }
        return n;
    }

    function onLine(c, line) {
        const { cmd, params } = parse(line);
        if (cmd === 'CAP') {
            if (params[0] === 'LS') return send(c, ':tmi.twitch.tv CAP * LS :twitch.tv/tags twitch.tv/commands twitch.tv/membership');
            if (params[0] !== 'REQ') return;
            const asked = (params[1] || '').split(' ').filter(Boolean);
            const ok = asked.every(a => ['twitch.tv/tags', 'twitch.tv/commands', 'twitch.tv/membership'].includes(a));
            if (ok) asked.forEach(a => c.caps.add(a));
            return send(c, `:tmi.twitch.tv CAP * ${ok ? 'ACK' : 'NAK'} :${asked.join(' ')}`);
        }
        if (cmd === 'PASS') { c.pass = params[0] || ''; return; }
        if (cmd === 'NICK') {
            const nick = (params[0] || '').toLowerCase();
            const t = c.pass?.startsWith('oauth:') ? valid(c.pass.slice(6)) : null;
            if (/^justinfan\d+$/.test(nick)) {
                c.nick = nick;
            } else if (t && (t.scopes.includes('chat:read') || t.scopes.includes('chat_login'))) {
                c.nick = t.login; c.scopes = t.scopes; c.authed = true;
            } else {
                svc.print('twitch', `${nick} login failed`);
                send(c, ':tmi.twitch.tv NOTICE * :Login authentication failed');
                return c.ws.close();
            }
            svc.print('twitch', `${c.nick} logged in${c.authed ? '' : ' (anonymous)'}`);
            return send(c, ...['001 :Welcome, GLHF!', '002 :Your host is tmi.twitch.tv', '003 :This server is rather new',
                '004 :-', '375 :-', '372 :You are in a maze of twisty passages, all alike.', '376 :>']
                .map(l => `:tmi.twitch.tv ${l.replace(' ', ` ${c.nick} `)}`));
        }
        if (cmd === 'PING') return send(c, `PONG :${params[0] || 'tmi.twitch.tv'}`);
        if (!c.nick) return;
        if (cmd === 'JOIN' || cmd === 'PART') {
            for (const ch of (params[0] || '').toLowerCase().split(',').filter(s => s.startsWith('#'))) {
                if (cmd === 'JOIN') c.channels.add(ch); else c.channels.delete(ch);
                svc.print('twitch', `${c.nick} ${cmd} ${ch}`);
                send(c, `:${host(c.nick)} ${cmd} ${ch}`);
                if (cmd === 'JOIN') {
                    send(c, `:${c.nick}.tmi.twitch.tv 353 ${c.nick} = ${ch} :${c.nick}`, `:${c.nick}.tmi.twitch.tv 366 ${c.nick} ${ch} :End of /NAMES list`);
                    if (c.caps.has('twitch.tv/commands'))
                        send(c, `${c.caps.has('twitch.tv/tags') ? `@emote-only=0;followers-only=-1;r9k=0;room-id=${userId(ch.slice(1))};slow=0;subs-only=0 ` : ''}:tmi.twitch.tv ROOMSTATE ${ch}`);
                }
            }
            return;
        }
        if (cmd === 'PRIVMSG') {
            const [ch = '', text = ''] = params;
            if (!c.authed || !can(c, 'chat:edit')) {
                svc.print('twitch', `${c.nick} PRIVMSG refused (${c.authed ? 'no chat:edit scope' : 'anonymous'}) ${ch} :${text}`);
                return send(c, `:tmi.twitch.tv NOTICE ${ch} :You don't have permission to perform that action`);
            }
            svc.print('twitch', `${c.nick} PRIVMSG ${ch.toLowerCase()} :${text}`);
            return deliver(ch.toLowerCase(), c.nick, c.nick, ch.toLowerCase() === '#' + c.nick ? ['broadcaster'] : [], text, c);
        }
        send(c, `:tmi.twitch.tv 421 ${c.nick} ${cmd} :Unknown command`);
    }

    function chat(ws) {
        const c = { ws, caps: new Set(), channels: new Set(), scopes: [], authed: false, nick: null, pass: null };
        conns.add(c);
        ws.on('message', data => String(data).split(/\r?\n/).filter(Boolean).forEach(l => onLine(c, l)));
        ws.on('close', () => { conns.delete(c); svc.print('twitch', `${c.nick || 'connection'} closed`); });
    }

    return {
        hosts: ['id.twitch.tv', 'irc-ws.chat.twitch.tv'],
        http: (req, res, url) => url.hostname === 'id.twitch.tv' ? oauth(req, res, url) : false,
        ws: (ws, req, url) => url.hostname === 'irc-ws.chat.twitch.tv' ? chat(ws) : ws.close(1008, 'not a chat server'),
        commands: {
            twitch: { args: '<channel> <user>[/moderator,subscriber,vip,...] <text…>', run(rest) {
                const m = /^#?(\S+)\s+([^\s/]+)(?:\/(\S+))?\s+(.+)$/.exec(rest);
                if (!m) return false;
                const channel = '#' + m[1].toLowerCase(), login = m[2].toLowerCase();
                const badges = m[3] ? m[3].split(',') : login === m[1].toLowerCase() ? ['broadcaster'] : [];
                const n = deliver(channel, login, m[2], badges, m[4], null);
                svc.print('twitch', `${channel} ${m[2]}: ${m[4]} (delivered to ${n})`);
            } },
            'twitch-sub': { args: '<channel> <user> [<months>] [<text…>]', run(rest) {
                const m = /^#?(\S+)\s+(\S+)(?:\s+(\d+))?(?:\s+(.+))?$/.exec(rest);
                if (!m) return false;
                const channel = '#' + m[1].toLowerCase(), login = m[2].toLowerCase(), months = Number(m[3] || 1);
                const sys = `${m[2]} subscribed at Tier 1.` + (months > 1 ? ` They've subscribed for ${months} months!` : '');
                const esc = v => v.replace(/\\/g, '\\\\').replace(/;/g, '\\:').replace(/ /g, '\\s');
                const tags = `@badge-info=subscriber/${months};badges=subscriber/${months};color=${colorOf(login)};display-name=${m[2]}`
                    + `;id=${crypto.randomUUID()};login=${login};msg-id=${months > 1 ? 'resub' : 'sub'};msg-param-cumulative-months=${months}`
                    + `;msg-param-sub-plan=1000;room-id=${userId(channel.slice(1))};system-msg=${esc(sys)};tmi-sent-ts=${now()};user-id=${userId(login)}`;
                const line = `:tmi.twitch.tv USERNOTICE ${channel}${m[4] ? ' :' + m[4] : ''}`;
                let n = 0;   // USERNOTICE goes only to connections that asked for twitch.tv/commands
                for (const c of conns) if (c.channels.has(channel) && c.caps.has('twitch.tv/commands')) { send(c, c.caps.has('twitch.tv/tags') ? `${tags} ${line}` : line); n++; }
                svc.print('twitch', `${channel} ${m[2]} ${months > 1 ? 'resub' : 'sub'} (${months} months)${m[4] ? ': ' + m[4] : ''} (delivered to ${n})`);
            } },
            'twitch-login': { args: '<login>', run(rest) {
                if (!/^\w+$/.test(rest)) return false;
                signedIn = rest.toLowerCase();
                log(`signed in as ${signedIn}`);
            } },
            'twitch-activate': { args: '<user_code> [login]', run(rest) {
                const [code, login = signedIn] = rest.split(/\s+/);
                if (!code) return false;
                const d = [...devices.values()].find(x => x.userCode === code.toUpperCase() && x.expiresAt > now());
                if (!d) return log(`no pending device code ${code}`);
                d.login = login.toLowerCase();
                log(`device code ${d.userCode} activated for ${d.login}`);
            } },
            'twitch-token': { args: '<token> <login>', run(rest) {
                const [token, login] = rest.split(/\s+/);
                if (!token || !login) return false;
                tokens.set(token, { login: login.toLowerCase(), clientId: 'standin', scopes: ['chat:read', 'chat:edit'], expiresAt: now() + TOKEN_TTL * 1000 });
                log(`token for ${login.toLowerCase()} added`);
            } },
        },
    };
};
