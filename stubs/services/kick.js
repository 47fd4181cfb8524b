// Stand-in for Kick (not part of the mod): kick.com's channel API (/api/v2 and /api/v1
// channels/<slug>: chatroom id, livestream.viewer_count) and pages (the home page and the channel
// page, both carrying the Pusher key), the mirror kickapi.hackmap.win, the proxy api.allorigins.win
// (/get?url=… of a kick.com URL, wrapped as {contents, status}) and Kick's chat on Pusher
// (wss://ws-us2.pusher.com/app/<key>?protocol=7…: connection_established, subscribe to
// chatrooms.<id>.v2, ping/pong, App\Events\ChatMessageEvent). Channels and chat lines are typed;
// `kick-block` makes Cloudflare refuse some routes, as it does for non-browser clients.
'use strict';
const crypto = require('crypto');

module.exports = svc => {
    const APP_KEY = svc.random(20, '0123456789abcdef'), PING_MS = 30000;
    const channels = new Map();   // slug -> { id, userId, slug, username, chatroomId|null, viewers|null }
    const sockets = new Set();    // pusher connections { ws, id, channels:Set, pong }
    let blocked = new Set();      // routes Cloudflare refuses: v2 v1 mirror page proxy
    let nextId = 1000;
    const log = text => svc.print('kick', text);
    const COLORS = ['#FF9D00', '#BC66FF', '#1475E1', '#75FD46', '#FF6B6B', '#00CCB3', '#DEB2FF', '#FBCFD8'];
    const colorOf = name => COLORS[crypto.createHash('md5').update(name).digest()[0] % COLORS.length];
    const CHALLENGE = '<!DOCTYPE html><html><head><title>Just a moment...</title></head><body>'
        + '<noscript>Enable JavaScript and cookies to continue</noscript></body></html>';
    const config = `<script>window.__KICK_CONFIG__={"pusher_key":"${APP_KEY}","pusher_cluster":"us2"};</script>`;

    function channelJson(c) {
        return {
            id: c.id, user_id: c.userId, slug: c.slug, is_banned: false, playback_url: null,
            user: { id: c.userId, username: c.username },
            chatroom: c.chatroomId == null ? null : { id: c.chatroomId, channel_id: c.id, chat_mode: 'public', slow_mode: false },
            livestream: c.viewers == null ? null : { id: c.id * 10, slug: `${c.slug}-live`, channel_id: c.id,
                session_title: `${c.username} en directo`, is_live: true, viewer_count: c.viewers },
        };
    }

    /** what kick.com answers for a path: { status, type, body } (route names the Cloudflare block) */
    function kick(path, route) {
        if (blocked.has(route)) return { status: 403, type: 'text/html', body: CHALLENGE, why: 'Cloudflare' };
        const api = /^\/api\/v[12]\/channels\/([^/?]+)$/.exec(path), page = /^\/([\w-]+)$/.exec(path);
        if (api || page) {
            const c = channels.get(decodeURIComponent((api || page)[1]).toLowerCase());
            if (!c) return api ? { status: 404, type: 'application/json', body: JSON.stringify({ message: 'Channel not found' }) }
                : { status: 404, type: 'text/html', body: '<!DOCTYPE html><html><body>404 Not Found</body></html>' };
            if (api) return { status: 200, type: 'application/json', body: JSON.stringify(channelJson(c)), api: true };
            return { status: 200, type: 'text/html', body: `<!DOCTYPE html><html><head><title>${c.username} | Kick</title>${config}</head>`
                + `<body><div id="app"></div><script id="channel-data" type="application/json">${JSON.stringify(channelJson(c))}</script></body></html>` };
        }
        if (path === '/') return { status: 200, type: 'text/html', body: `<!DOCTYPE html><html><head><title>Kick</title>${config}</head><body></body></html>` };
        return null;
    }

    const summary = r => r.status !== 200 ? `${r.status}${r.why ? ' (' + r.why + ')' : ''}`
        : r.api ? `200 chatroom ${JSON.parse(r.body).chatroom?.id ?? 'none'}` : '200';

    function http(req, res, url) {
        if (req.method !== 'GET') return false;
        let r, what = `${url.hostname}${url.pathname}`;
        if (url.hostname === 'kick.com') {
            r = kick(url.pathname, url.pathname.startsWith('/api/v2/') ? 'v2' : url.pathname.startsWith('/api/v1/') ? 'v1' : 'page');
        } else if (url.hostname === 'kickapi.hackmap.win') {
            r = url.pathname.startsWith('/api/v2/channels/') ? kick(url.pathname, 'mirror') : null;
        } else if (url.hostname === 'api.allorigins.win' && url.pathname === '/get') {
            const target = new URL(url.searchParams.get('url') || '', 'https://invalid');
            what += ` ${target}`;
            const up = target.hostname === 'kick.com' ? kick(target.pathname, 'proxy') : null;
            r = { status: 200, type: 'application/json', body: JSON.stringify({ contents: up ? up.body : null,
                status: { url: target.toString(), content_type: up?.type ?? null, http_code: up?.status ?? 0 } }) };
            if (up) what += ` (upstream ${summary(up)})`;
        }
        if (!r) return false;
        log(`GET ${what} -> ${summary(r)}`);
        res.writeHead(r.status, { 'Content-Type': `${r.type}; charset=utf-8` });
        res.end(r.body);
    }

    // --- Pusher (protocol 7): every event is {event, data (a JSON string), channel?} ---
    const emit = (s, event, data, channel) => s.ws.readyState === 1
        && s.ws.send(JSON.stringify({ event, data: typeof data === 'string' ? data : JSON.stringify(data), ...(channel ? { channel } : {}) }));

    function pusher(ws, req, url) {
        const key = (/^\/app\/([^/]+)$/.exec(url.pathname) || [])[1];
        const s = { ws, id: `${crypto.randomInt(1e6, 1e7)}.${crypto.randomInt(1e6, 1e7)}`, channels: new Set(), pong: true };
        if (url.searchParams.get('protocol') !== '7') {
            log(`pusher refused: protocol ${url.searchParams.get('protocol')}`);
            emit(s, 'pusher:error', { code: 4007, message: 'Unsupported protocol version' });
            return ws.close(4007, 'Unsupported protocol version');
        }
        if (key !== APP_KEY) {
            log(`pusher refused: app key ${key}`);
            emit(s, 'pusher:error', { code: 4001, message: `App key ${key} not in this cluster. Did you forget to specify the cluster?` });
            return ws.close(4001, 'App key not in this cluster');
        }
        sockets.add(s);
        log(`pusher ${s.id} connected (client ${url.searchParams.get('client')} ${url.searchParams.get('version')})`);
        emit(s, 'pusher:connection_established', { socket_id: s.id, activity_timeout: PING_MS / 1000 });
        const timer = setInterval(() => {
            if (!s.pong) { log(`pusher ${s.id} gave no pong, closing`); return ws.close(4201, 'Pong reply not received'); }
            s.pong = false;
            emit(s, 'pusher:ping', {});
        }, PING_MS);
        ws.on('message', raw => {
            let m;
            try { m = JSON.parse(String(raw)); } catch { return emit(s, 'pusher:error', { code: null, message: 'Invalid JSON' }); }
            const data = typeof m.data === 'string' ? (() => { try { return JSON.parse(m.data); } catch { return {}; } })() : m.data || {};
            if (m.event === 'pusher:ping') return emit(s, 'pusher:pong', {});
            if (m.event === 'pusher:pong') { s.pong = true; return; }
            if (m.event === 'pusher:subscribe') {
                if (/^(private|presence)-/.test(data.channel || '') || !data.channel) {
                    log(`pusher ${s.id} subscribe ${data.channel} refused`);
                    return emit(s, 'pusher:error', { code: 4009, message: 'Connection not authorized within timeout' });
                }
                s.channels.add(data.channel);
                log(`pusher ${s.id} subscribe ${data.channel}`);
                return emit(s, 'pusher_internal:subscription_succeeded', {}, data.channel);
            }
            if (m.event === 'pusher:unsubscribe') { s.channels.delete(data.channel); return; }
            log(`pusher ${s.id} sent ${m.event}`);
        });
        ws.on('close', () => { clearInterval(timer); sockets.delete(s); log(`pusher ${s.id} closed`); });
    }

    svc.viewers.kick = n => {
        for (const c of channels.values()) c.viewers = n === 'off' ? null : n;
        log(n === 'off' ? 'every channel offline' : `every channel live with ${n} viewers`);
    };

    return {
        hosts: ['kick.com', 'kickapi.hackmap.win', 'api.allorigins.win', 'ws-us2.pusher.com'],
        http,
        ws: (ws, req, url) => url.hostname === 'ws-us2.pusher.com' ? pusher(ws, req, url) : ws.close(1008, 'no websocket here'),
        commands: {
            'kick-channel': { args: '<slug> [<chatroomId>|none]', run(rest) {
                const [name, room] = rest.split(/\s+/);
                if (!/^[\w-]+$/.test(name || '') || (room && !/^(\d+|none)$/.test(room))) return false;
                const slug = name.toLowerCase(), old = channels.get(slug), id = old?.id ?? nextId++;
                const chatroomId = room === 'none' ? null : room ? Number(room) : old?.chatroomId ?? id * 7 + 3;
                channels.set(slug, { id, userId: id + 5000, slug, username: name, chatroomId, viewers: old?.viewers ?? null });
                log(`channel ${slug}: chatroom ${chatroomId ?? 'none'}`);
            } },
            'kick-block': { args: '<v2,v1,mirror,page,proxy|none>', run(rest) {
                const routes = rest === 'none' ? [] : rest.split(',').filter(Boolean);
                if (!routes.length && rest !== 'none' || routes.some(r => !['v2', 'v1', 'mirror', 'page', 'proxy'].includes(r))) return false;
                blocked = new Set(routes);
                log(`Cloudflare blocks: ${routes.join(', ') || 'nothing'}`);
            } },
            kick: { args: '<chatroomId|channel> <user>[/moderator,vip,subscriber,…] <text…>', run(rest) {
                const m = /^(\S+)\s+([^\s/]+)(?:\/(\S+))?\s+(.+)$/.exec(rest);
                if (!m) return false;
                const owner = [...channels.values()].find(c => /^\d+$/.test(m[1]) ? c.chatroomId === Number(m[1]) : c.slug === m[1].toLowerCase());
                const room = /^\d+$/.test(m[1]) ? Number(m[1]) : owner?.chatroomId;
                if (room == null) return log(`no chatroom for ${m[1]}`);
                const types = m[3] ? m[3].split(',') : owner && owner.slug === m[2].toLowerCase() ? ['broadcaster'] : [];
                const channel = `chatrooms.${room}.v2`;
                const data = { id: crypto.randomUUID(), chatroom_id: room, content: m[4], type: 'message', created_at: new Date().toISOString(),
                    sender: { id: 100000 + crypto.createHash('md5').update(m[2].toLowerCase()).digest().readUInt16BE(0), username: m[2],
                        slug: m[2].toLowerCase(), identity: { color: colorOf(m[2].toLowerCase()),
                            badges: types.map(t => ({ type: t, text: t[0].toUpperCase() + t.slice(1) })) } } };
                let n = 0;
                for (const s of sockets) if (s.channels.has(channel)) { emit(s, 'App\\Events\\ChatMessageEvent', data, channel); n++; }
                log(`chatroom ${room} ${m[2]}: ${m[4]} (delivered to ${n})`);
            } },
        },
    };
};
