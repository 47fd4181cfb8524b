// Stand-in for TikTok live (not part of the mod): EulerStream's sign server
// GET https://tiktok.eulerstream.com/webcast/fetch?uniqueId=…[&room_id=…] (header x-api-key, Cookie)
// and TikTok's push server wss://webcast-ws.tiktok.com/webcast/im/push/v2/?room_id=….
// /webcast/fetch answers a live user with protobuf (application/x-protobuf), encoded here by hand:
//   ProtoMessageFetchResult { string push_server = 1; repeated RouteParam route_params = 2; }
//   RouteParam { string key = 1; string value = 2; }
// (field numbers as in the TikTok library stand-in's ProtoMessageFetchResult); an unknown user
// 404 {"message":"user_not_found"}; a user who is not live 200 with a JSON body (not protobuf); an
// API key that is not blank nor registered (`tiktok-apikey`) 401. Where the answer carries the room
// id is set by `tiktok-euler` (room_id in the URL by default, roomId, only the route params, none).
// The push server speaks the stand-in's own wire format, as the library stand-in's TikTokLiveClient
// reads it: one JSON object per text frame,
//   {"type":"comment","msgId":"…","timestamp":ms,"comment":"…",
//    "user":{"userId":"…","uniqueId":"…","nickname":"…","badges":["moderator",…]}}
//   {"type":"roomUser","viewerCount":n}      (on connect and on each `live tiktok <n>`)
//   {"type":"liveEnd"}                       (`live tiktok off`; then it closes)
// A push connection to a room that is not live is refused (404) at the handshake.
'use strict';
const crypto = require('crypto');

module.exports = svc => {
    const users = new Map();      // uniqueId (lowercase) -> { uniqueId, userId, roomId|null, viewers }
    const pushes = new Set();     // { ws, roomId }
    const keys = new Set();       // registered EulerStream API keys
    let shape = 'room_id';        // where /webcast/fetch puts the room id
    const log = text => svc.print('tiktok', text);
    const num = n => String(n) + String(crypto.randomInt(1e8, 1e9));
    const byRoom = id => [...users.values()].find(u => u.roomId && u.roomId === id);

    const varint = n => { const b = []; while (n > 127) { b.push((n & 127) | 128); n >>>= 7; } b.push(n); return Buffer.from(b); };
    const field = (no, bytes) => Buffer.concat([varint(no << 3 | 2), varint(bytes.length), bytes]);
    const str = (no, s) => field(no, Buffer.from(s, 'utf8'));

    function fetch(req, res, url) {
        const key = req.headers['x-api-key'] || '', cookies = (req.headers.cookie || '').split(/;\s*/).map(c => c.split('=')[0]).filter(Boolean);
        const u = users.get((url.searchParams.get('uniqueId') || '').toLowerCase());
        const asked = `@${url.searchParams.get('uniqueId')}${url.searchParams.has('room_id') ? ' room_id=' + url.searchParams.get('room_id') : ''}`
            + ` (api key ${key ? keys.has(key) ? 'ok' : 'refused' : 'none'}, cookies: ${cookies.join(',') || 'none'})`;
        if (key && !keys.has(key)) { log(`eulerstream fetch ${asked} -> 401`); return svc.json(res, 401, { code: 401, message: 'Invalid API key' }); }
        if (!u) { log(`eulerstream fetch ${asked} -> 404`); return svc.json(res, 404, { code: 404, message: 'user_not_found' }); }
        if (!u.roomId) { log(`eulerstream fetch ${asked} -> not live`); return svc.json(res, 200, { code: 200, message: 'LIVE_NOT_FOUND: the user is not live' }); }
        const params = { cursor: `${Date.now()}_${crypto.randomInt(1e6)}`, internal_ext: `fetch_time:${Date.now()}|wss_push_room_id:${u.roomId}`,
            ...(shape === 'params' ? { room_id: u.roomId } : {}) };
        const push = 'wss://webcast-ws.tiktok.com/webcast/im/push/v2/?aid=1988&app_name=tiktok_web&version_code=180800'
            + (shape === 'room_id' ? `&room_id=${u.roomId}` : shape === 'roomId' ? `&roomId=${u.roomId}` : '');
        log(`eulerstream fetch ${asked} -> room ${u.roomId}`);
        res.writeHead(200, { 'Content-Type': 'application/x-protobuf' });
        res.end(Buffer.concat([str(1, push), ...Object.entries(params).map(([k, v]) => field(2, Buffer.concat([str(1, k), str(2, v)])))]));
    }

    const send = (p, obj) => p.ws.readyState === 1 && p.ws.send(JSON.stringify(obj));

    function upgrade(req, socket, head, url) {
        if (url.hostname !== 'webcast-ws.tiktok.com') return false;
        const roomId = url.searchParams.get('room_id') || url.searchParams.get('roomId') || '';
        if (url.pathname !== '/webcast/im/push/v2/' || !byRoom(roomId)) {
            log(`push refused: room ${roomId || '(none)'} is not live`);
            socket.end('HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n');
            return true;
        }
        return false;
    }

    function push(ws, req, url) {
        const p = { ws, roomId: url.searchParams.get('room_id') || url.searchParams.get('roomId') }, u = byRoom(p.roomId);
        if (!u) return ws.close(4404, 'room is not live');
        const cookies = (req.headers.cookie || '').split(/;\s*/).map(c => c.split('=')[0]).filter(Boolean);
        pushes.add(p);
        log(`push connected to room ${p.roomId} of @${u.uniqueId} (cookies: ${cookies.join(',') || 'none'})`);
        send(p, { type: 'roomUser', viewerCount: u.viewers });
        ws.on('close', () => { pushes.delete(p); log(`push to room ${p.roomId} closed`); });
    }

    svc.viewers.tiktok = n => {
        for (const u of users.values()) {
            const old = u.roomId;
            if (n === 'off') {
                u.roomId = null;
                for (const p of pushes) if (old && p.roomId === old) { send(p, { type: 'liveEnd' }); p.ws.close(1000, 'live ended'); }
                continue;
            }
            if (!u.roomId) u.roomId = num(7);
            u.viewers = n;
            for (const p of pushes) if (p.roomId === u.roomId) send(p, { type: 'roomUser', viewerCount: n });
        }
        log(n === 'off' ? 'every live ended' : `every user live with ${n} viewers`);
    };

    return {
        hosts: ['tiktok.eulerstream.com', 'www.tiktok.com', 'webcast.tiktok.com', 'webcast-ws.tiktok.com'],
        http: (req, res, url) => req.method === 'GET' && url.hostname === 'tiktok.eulerstream.com' && url.pathname === '/webcast/fetch'
            ? fetch(req, res, url) : false,
        upgrade,
        ws: (ws, req, url) => url.hostname === 'webcast-ws.tiktok.com' ? push(ws, req, url) : ws.close(1008, 'no websocket here'),
        commands: {
            'tiktok-user': { args: '<uniqueId>', run(rest) {
                if (!/^[\w.]+$/.test(rest)) return false;
                const u = users.get(rest.toLowerCase()) || { uniqueId: rest, userId: num(6), roomId: null, viewers: 0 };
                u.roomId ??= num(7);
                users.set(rest.toLowerCase(), u);
                log(`@${u.uniqueId} live in room ${u.roomId}`);
            } },
            'tiktok-apikey': { args: '<key>', run(rest) {
                if (!/^\S+$/.test(rest)) return false;
                keys.add(rest);
                log('EulerStream API key registered');
            } },
            'tiktok-euler': { args: '<room_id|roomId|params|none>', run(rest) {
                if (!['room_id', 'roomId', 'params', 'none'].includes(rest)) return false;
                shape = rest;
                log(`eulerstream puts the room id: ${shape}`);
            } },
            tiktok: { args: '<user> <commenter>[/moderator,subscriber,…] <text…>', run(rest) {
                const m = /^@?(\S+)\s+([^\s/]+)(?:\/(\S+))?\s+(.+)$/.exec(rest);
                if (!m) return false;
                const u = users.get(m[1].toLowerCase());
                if (!u?.roomId) return log(`@${m[1]} is not live`);
                const frame = { type: 'comment', msgId: num(9), timestamp: Date.now(), comment: m[4],
                    user: { userId: String(100000 + crypto.createHash('md5').update(m[2].toLowerCase()).digest().readUInt16BE(0)),
                        uniqueId: m[2].toLowerCase(), nickname: m[2], badges: m[3] ? m[3].split(',') : [] } };
                let n = 0;
                for (const p of pushes) if (p.roomId === u.roomId) { send(p, frame); n++; }
                log(`@${u.uniqueId} ${m[2]}: ${m[4]} (delivered to ${n})`);
            } },
        },
    };
};
