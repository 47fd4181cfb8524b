// Stand-in for YouTube (not part of the mod): the live page of a channel
// (https://www.youtube.com/@handle/live or /channel/UC…/live: while live, the watch page of the
// stream with its canonical watch?v= link, ytcfg's INNERTUBE_API_KEY and client version, and
// ytInitialData with the view count (videoViewCountRenderer.originalViewCount) and the live chat's
// reloadContinuationData; else the channel page) and the innertube live-chat endpoint
// POST /youtubei/v1/live_chat/get_live_chat?key=… {context, continuation} answering
// continuationContents.liveChatContinuation {actions: addChatItemAction → liveChatTextMessageRenderer,
// continuations: timedContinuationData}; a stream that ended answers no continuationContents.
// Continuations are the stand-in's own (base64url of [videoId, next message index]).
// Channels and chat lines are typed.
'use strict';
const crypto = require('crypto');

module.exports = svc => {
    const API_KEY = 'AIza' + svc.random(35, 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-');
    const CLIENT_VERSION = '2.20250101.01.00', POLL_MS = 1000;
    const ID_CHARS = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-';
    const channels = new Map();   // '@handle' (lowercase) -> { handle, channelId, title, videoId|null, viewers, messages }
    const log = text => svc.print('youtube', text);
    const cont = (videoId, i) => Buffer.from(JSON.stringify([videoId, i])).toString('base64url');
    const byVideo = id => [...channels.values()].find(c => c.videoId === id);

    function page(c) {
        const head = `<!DOCTYPE html><html><head><title>${c.title} - YouTube</title>`
            + `<script>ytcfg.set(${JSON.stringify({ INNERTUBE_API_KEY: API_KEY, INNERTUBE_CLIENT_NAME: 'WEB', INNERTUBE_CONTEXT_CLIENT_VERSION: CLIENT_VERSION })});</script>`;
        if (!c.videoId) return head + `<link rel="canonical" href="https://www.youtube.com/channel/${c.channelId}"></head><body>`
            + `<script>var ytInitialData = ${JSON.stringify({ metadata: { channelMetadataRenderer: { title: c.title, externalId: c.channelId, vanityChannelUrl: `http://www.youtube.com/${c.handle}` } } })};</script></body></html>`;
        const data = { contents: { twoColumnWatchNextResults: {
            results: { results: { contents: [{ videoPrimaryInfoRenderer: { title: { runs: [{ text: `${c.title} en directo` }] },
                viewCount: { videoViewCountRenderer: { viewCount: { runs: [{ text: String(c.viewers) }, { text: ' watching now' }] },
                    isLive: true, originalViewCount: String(c.viewers) } } } }] } },
            conversationBar: { liveChatRenderer: { continuations: [{ reloadContinuationData: { continuation: cont(c.videoId, c.messages.length) } }],
                isReplay: false } } } } };
        return head + `<link rel="canonical" href="https://www.youtube.com/watch?v=${c.videoId}"></head><body>`
            + `<script>var ytInitialPlayerResponse = ${JSON.stringify({ videoDetails: { videoId: c.videoId, channelId: c.channelId, author: c.title, isLive: true } })};</script>`
            + `<script>var ytInitialData = ${JSON.stringify(data)};</script></body></html>`;
    }

    async function liveChat(req, res, url) {
        const body = await svc.body(req);
        if (url.searchParams.get('key') !== API_KEY)
            return svc.json(res, 400, { error: { code: 400, message: 'API key not valid. Please pass a valid API key.', status: 'INVALID_ARGUMENT' } });
        let b, at;
        try { b = JSON.parse(body); at = JSON.parse(Buffer.from(b.continuation, 'base64url').toString()); } catch { at = null; }
        if (!b?.context?.client?.clientName || !Array.isArray(at))
            return svc.json(res, 400, { error: { code: 400, message: 'Request contains an invalid argument.', status: 'INVALID_ARGUMENT' } });
        const c = byVideo(at[0]);
        if (!c) { log(`get_live_chat ${at[0]}: stream ended`); return svc.json(res, 200, { responseContext: { serviceTrackingParams: [] } }); }
        const actions = c.messages.slice(at[1]).map(m => ({ addChatItemAction: { clientId: '', item: { liveChatTextMessageRenderer: m } } }));
        if (actions.length) log(`get_live_chat ${c.videoId}: ${actions.length} message(s)`);
        svc.json(res, 200, { responseContext: { serviceTrackingParams: [] }, continuationContents: { liveChatContinuation: {
            continuations: [{ timedContinuationData: { timeoutMs: POLL_MS, continuation: cont(c.videoId, c.messages.length) } }], actions } } });
    }

    async function http(req, res, url) {
        if (req.method === 'POST' && url.pathname === '/youtubei/v1/live_chat/get_live_chat') return liveChat(req, res, url);
        const m = /^\/(@[\w.-]+|channel\/(UC[\w-]{22}))\/live$/.exec(url.pathname);
        if (req.method !== 'GET' || !m) return false;
        const c = m[2] ? [...channels.values()].find(x => x.channelId === m[2]) : channels.get(m[1].toLowerCase());
        if (!c) {
            log(`GET ${url.pathname} -> 404`);
            res.writeHead(404, { 'Content-Type': 'text/html; charset=utf-8' });
            return res.end('<!DOCTYPE html><html><head><title>404 Not Found</title></head><body>Esta página no está disponible.</body></html>');
        }
        log(`GET ${url.pathname} -> ${c.videoId ? `live ${c.videoId} (${c.viewers} watching)` : 'not live'}`);
        res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
        res.end(page(c));
    }

    const startStream = c => { c.videoId = svc.random(11, ID_CHARS); c.messages = []; };
    svc.viewers.youtube = n => {
        for (const c of channels.values()) {
            if (n === 'off') { c.videoId = null; continue; }
            if (!c.videoId) startStream(c);
            c.viewers = n;
        }
        log(n === 'off' ? 'every stream ended' : `every channel live with ${n} watching`);
    };

    return {
        hosts: ['www.youtube.com', 'youtube.com'],
        http,
        commands: {
            'youtube-channel': { args: '<@handle>', run(rest) {
                if (!/^@?[\w.-]+$/.test(rest)) return false;
                const handle = '@' + rest.replace(/^@/, ''), key = handle.toLowerCase();
                const c = channels.get(key) || { handle, title: handle.slice(1), viewers: 0, messages: [],
                    channelId: 'UC' + svc.random(22, ID_CHARS) };
                if (!c.videoId) startStream(c);
                channels.set(key, c);
                log(`channel ${handle} (${c.channelId}) live: video ${c.videoId}`);
            } },
            youtube: { args: '<@handle|UC…> <user>[/moderator,member,verified] <text…>', run(rest) {
                const m = /^(\S+)\s+([^\s/]+)(?:\/(\S+))?\s+(.+)$/.exec(rest);
                if (!m) return false;
                const c = channels.get(('@' + m[1].replace(/^@/, '')).toLowerCase()) || [...channels.values()].find(x => x.channelId === m[1]);
                if (!c?.videoId) return log(`${m[1]} is not live`);
                const kinds = m[3] ? m[3].split(',') : m[2].toLowerCase() === c.handle.slice(1).toLowerCase() ? ['owner'] : [];
                const badges = kinds.map(k => k === 'member'
                    ? { liveChatAuthorBadgeRenderer: { customThumbnail: { thumbnails: [{ url: 'https://yt3.ggpht.com/member-badge=s16' }] }, tooltip: 'Member (1 month)' } }
                    : { liveChatAuthorBadgeRenderer: { icon: { iconType: k.toUpperCase() }, tooltip: k[0].toUpperCase() + k.slice(1) } });
                c.messages.push({ id: 'Ch' + crypto.randomBytes(18).toString('base64url'), timestampUsec: String(Date.now() * 1000),
                    message: { runs: [{ text: m[4] }] }, authorName: { simpleText: m[2] },
                    authorExternalChannelId: 'UC' + crypto.createHash('md5').update(m[2]).digest('base64url').slice(0, 22),
                    ...(badges.length ? { authorBadges: badges } : {}) });
                log(`${c.handle} ${m[2]}: ${m[4]} (video ${c.videoId})`);
            } },
        },
    };
};
