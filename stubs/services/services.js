// Stand-in for the outside servers the mod calls (not part of the mod): one https server on
// 127.0.0.1:443 answers every host by its Host header and routes websocket upgrades the same way.
// The JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts its certificate
// (stubs/target/standin-trust.p12, made by keytool in stubs/pom.xml).
// Each other .js file here stands in for one outside service and is loaded as a module:
//   module.exports = svc => ({ hosts: [...], http(req, res, url), ws(socket, req, url),
//                              upgrade(req, netSocket, head, url), commands: { name: { args, run(rest) } } })
// every member but hosts optional; http returning false means 404; upgrade (raw, e.g. engine.io)
// returning false falls back to ws; a module sets svc.viewers[platform] = fn(viewers|'off') for the
// `live` command. Typed commands come on stdin, one a line; what the mod sends
// is printed on stdout, one line each ("[tag] ..."); "ready" once listening. Ends when stdin closes.
'use strict';
const fs = require('fs'), path = require('path'), https = require('https'), crypto = require('crypto');
const { WebSocketServer } = require('ws');

const PFX = process.env.STANDIN_TLS || path.join(__dirname, '..', 'target', 'standin-tls.p12');
const PORT = Number(process.env.STANDIN_PORT || 443);

const svc = {
    /** platform -> function(viewers | 'off'): what `live <platform> <viewers|off>` does (set by the modules) */
    viewers: {},
    print: (tag, text) => console.log(`[${tag}] ${text}`),
    body: req => new Promise((ok, fail) => {
        let b = '';
        req.setEncoding('utf8');
        req.on('data', c => b += c).on('end', () => ok(b)).on('error', fail);
    }),
    form: async req => Object.fromEntries(new URLSearchParams(await svc.body(req))),
    json(res, status, obj) {
        res.writeHead(status, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify(obj));
    },
    redirect(res, location) { res.writeHead(302, { Location: location }); res.end(); },
    /** n random characters from the alphabet */
    random(n, alphabet = 'abcdefghijklmnopqrstuvwxyz0123456789') {
        return Array.from(crypto.randomBytes(n), b => alphabet[b % alphabet.length]).join('');
    },
    /** the bearer/OAuth token of a request's Authorization header, else null */
    auth(req, scheme) {
        const m = /^(\S+)\s+(\S+)$/.exec(req.headers.authorization || '');
        return m && m[1].toLowerCase() === scheme.toLowerCase() ? m[2] : null;
    },
    /** typed "<name> <amount> <currency> <message…>" (donation commands) -> { name, amount, currency, message }, else null */
    donation(rest) {
        const m = /^(\S+)\s+(\d+(?:\.\d+)?)\s+([A-Za-z]{3})\s*(.*)$/.exec(rest);
        return m && { name: m[1], amount: m[2], currency: m[3].toUpperCase(), message: m[4] };
    },
    /** a socket.io server (npm socket.io) on its own engine.io server, for one module's /socket.io/
     *  paths: { io, http, upgrade } (http/upgrade as the module hooks, false off that path) */
    socketIo() {
        const eio = new (require('engine.io').Server)(), io = new (require('socket.io').Server)();
        io.bind(eio);
        const ours = url => url.pathname.startsWith('/socket.io/');
        return { io, http: (req, res, url) => ours(url) && eio.handleRequest(req, res),
            upgrade: (req, socket, head, url) => ours(url) && eio.handleUpgrade(req, socket, head) };
    },
};

const byHost = new Map(), commands = {
    help: { args: '', run: () => Object.entries(commands).forEach(([n, c]) => svc.print('services', `${n} ${c.args}`.trim())) },
    quit: { args: '', run: () => process.exit(0) },
    live: { args: '<platform> <viewers|off>', run(rest) {
        const [p = '', n = ''] = rest.toLowerCase().split(/\s+/), set = svc.viewers[p];
        if (!set || !/^(\d+|off)$/.test(n)) return false;
        set(n === 'off' ? 'off' : Number(n));
    } },
};
for (const file of fs.readdirSync(__dirname).filter(f => f.endsWith('.js') && f !== 'services.js').sort()) {
    const m = require(path.join(__dirname, file))(svc);
    for (const h of m.hosts) byHost.set(h, m);
    Object.assign(commands, m.commands);
}

const hostOf = req => (req.headers.host || '').replace(/:\d+$/, '').toLowerCase();

const server = https.createServer({ pfx: fs.readFileSync(PFX), passphrase: 'standin' }, async (req, res) => {
    const host = hostOf(req), m = byHost.get(host);
    try {
        if (!m?.http || await m.http(req, res, new URL(req.url, `https://${host}`)) === false) {
            svc.print('services', `404 ${req.method} https://${host}${req.url}`);
            svc.json(res, 404, { status: 404, error: 'Not Found' });
        }
    } catch (e) {
        svc.print('services', `error ${req.method} https://${host}${req.url}: ${e.stack}`);
        if (!res.headersSent) svc.json(res, 500, { status: 500, error: 'Internal Server Error' });
        else res.end();
    }
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
    const host = hostOf(req), m = byHost.get(host), url = new URL(req.url, `https://${host}`);
    if (m?.upgrade && m.upgrade(req, socket, head, url) !== false) return;
    if (!m?.ws) {
        svc.print('services', `no websocket at wss://${host}${req.url}`);
        socket.end('HTTP/1.1 404 Not Found\r\n\r\n');
        return;
    }
    wss.handleUpgrade(req, socket, head, ws => m.ws(ws, req, url));
});

server.on('error', e => {
    console.error(`stand-in services: ${e.message}`);
    process.exit(e.code === 'EADDRINUSE' ? 2 : 1);
});
server.listen(PORT, '127.0.0.1', () => console.log('ready'));

require('readline').createInterface({ input: process.stdin })
    .on('line', line => {
        const [, name, rest = ''] = /^\s*(\S+)\s*(.*)$/.exec(line) || [];
        if (!name) return;
        const c = commands[name];
        try {
            if (!c) svc.print('services', `unknown command: ${name} (help lists them)`);
            else if (c.run(rest.trim()) === false) svc.print('services', `usage: ${name} ${c.args}`);
        } catch (e) {
            svc.print('services', `error in ${name}: ${e.message}`);
        }
    })
    .on('close', () => process.exit(0));
