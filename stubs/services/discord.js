// Stand-in for Discord's webhook API (not part of the mod): POST discord.com/api/webhooks/<id>/<token>
// with a JSON body, or multipart with payload_json and the files (files[n]). It answers as Discord
// does: 204 (200 and the message with ?wait=true), 400 for a bad payload, 429 past 5 posts in 2 s to
// one webhook. The message (content, embeds with their fields) and each attached file are printed.
'use strict';

module.exports = svc => {
    const posts = new Map();  // webhook id -> times of its recent posts
    const log = text => svc.print('discord', text);
    const bad = (res, code, message, errors) => {
        log(`400 ${message}${errors ? ': ' + JSON.stringify(errors) : ''}`);
        svc.json(res, 400, { message, code, ...errors && { errors } });
    };
    /** the first length limit the payload breaks, as [path, limit], else null */
    function overLimit(p) {
        const embeds = Array.isArray(p.embeds) ? p.embeds : [];
        const checks = [['content', p.content, 2000], ['username', p.username, 80], ...embeds.flatMap((e, i) => [
            [`embeds.${i}.title`, e.title, 256], [`embeds.${i}.description`, e.description, 4096],
            [`embeds.${i}.footer.text`, e.footer?.text, 2048],
            ...(e.fields || []).flatMap((f, j) => [[`embeds.${i}.fields.${j}.name`, f.name, 256], [`embeds.${i}.fields.${j}.value`, f.value, 1024]])])];
        return checks.find(([, v, max]) => typeof v === 'string' && v.length > max) || null;
    }

    async function http(req, res, url) {
        const m = /^\/api(?:\/v\d+)?\/webhooks\/(\d+)\/([\w-]+)\/?$/.exec(url.pathname);
        if (!m || req.method !== 'POST') return false;
        const now = Date.now(), recent = (posts.get(m[1]) || []).filter(t => t > now - 2000);
        if (recent.length >= 5) {
            const retry = (recent[0] + 2000 - now) / 1000;
            log(`429 webhook ${m[1]}: rate limited, retry_after ${retry}`);
            res.setHeader('Retry-After', String(Math.ceil(retry)));
            return svc.json(res, 429, { message: 'You are being rate limited.', retry_after: retry, global: false });
        }
        posts.set(m[1], [...recent, now]);

        const chunks = [];
        for await (const c of req) chunks.push(c);
        const type = req.headers['content-type'] || '', files = [];
        let json;
        if (type.startsWith('multipart/form-data')) {
            let form;
            try { form = await new Response(Buffer.concat(chunks), { headers: { 'content-type': type } }).formData(); }
            catch { return bad(res, 50035, 'Invalid Form Body'); }
            for (const [, v] of form) if (typeof v !== 'string') files.push(v);
            json = form.get('payload_json') ?? JSON.stringify({ content: form.get('content') ?? undefined });
        } else if (type.startsWith('application/json')) json = Buffer.concat(chunks).toString('utf8');
        else return bad(res, 50035, 'Invalid Form Body');
        let p;
        try { p = JSON.parse(json); } catch { p = null; }
        if (!p || typeof p !== 'object') return bad(res, 50109, 'The request body contains invalid JSON.');
        const embeds = Array.isArray(p.embeds) ? p.embeds : [];
        if (!p.content && !embeds.length && !files.length) return bad(res, 50006, 'Cannot send an empty message');
        const over = overLimit(p);
        if (over) return bad(res, 50035, 'Invalid Form Body', { [over[0]]: { _errors: [{ code: 'BASE_TYPE_MAX_LENGTH', message: `Must be ${over[2]} or fewer in length.` }] } });

        log(`webhook ${m[1]} message from "${p.username || 'webhook'}"${p.content ? ': ' + p.content : ''}`);
        for (const e of embeds) {
            log(`embed "${e.title || ''}" color=#${(e.color ?? 0).toString(16).padStart(6, '0')} ${e.timestamp || ''}`.trimEnd());
            for (const line of String(e.description || '').split('\n')) log(`  ${line}`);
            for (const f of e.fields || []) log(`  ${f.name}: ${f.value}${f.inline ? ' (inline)' : ''}`);
            if (e.footer?.text) log(`  footer: ${e.footer.text}`);
        }
        const attachments = [];
        for (const [i, f] of files.entries()) {
            const text = await f.text();
            log(`file ${f.name} (${f.size} bytes, ${f.type || 'application/octet-stream'})`);
            for (const line of text.split('\n')) if (line) log(`${f.name}| ${line.replace(/\r$/, '')}`);
            attachments.push({ id: String(now + i), filename: f.name, size: f.size, content_type: f.type });
        }
        if (url.searchParams.get('wait') !== 'true') { res.writeHead(204); return res.end(); }
        svc.json(res, 200, { id: String(now), webhook_id: m[1], content: p.content || '', embeds, attachments,
            timestamp: new Date(now).toISOString() });
    }

    return { hosts: ['discord.com'], http };
};
