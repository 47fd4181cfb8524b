/*
 * Builds the HTML of a local web panel as Java strings: a dashboard of connection cards, one setup
 * wizard per streaming platform, and result pages for the Twitch and Spotify authorization
 * callbacks. The dashboard and callback pages are self-contained text blocks. The four wizard
 * methods each pass a display name, a hex accent color, a platform id and a body fragment to the
 * private wizard shell, which fills them into one shared template. The embedded scripts talk to
 * the server through /api/status, /api/config, /api/connect/{id} and the /api/device-* endpoints.
 * No state is shared between methods, and they can be called in any order.
 */
package com.telsanix.web;

public final class HtmlPages {

    /**
     * Every member is static, so the private constructor leaves no reason or way to create an
     * instance.
     */
    private HtmlPages() {}

    /**
     * The script renders one card per PLATS entry from status[pl.id]. A missing entry falls back
     * to {}, so that card shows "Sin canal" and the Deshabilitado badge, since enabled is
     * undefined. badgeHtml checks enabled before connected, so a disabled platform reads
     * Deshabilitado even if it reports connected. Only the channel text goes through esc; labels
     * and colors come from the constant table. The page re-polls /api/status every 3000 ms, and a
     * failed fetch is swallowed, so the last rendered grid stays on screen. Reconnect ignores its
     * response; the next poll shows the result.
     */
    public static String dashboard() {
        // The text block contains no %s or {{...}} tokens and is returned unchanged. Its closing
        // delimiter sits at column 0, so no leading indentation is stripped from the HTML lines.
        return """
<!DOCTYPE html>
<html lang="es">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>TelsaNix &mdash; Dashboard</title>
  <style>
    *, *::before, *::after { box-sizing: border-box; margin: 0; padding: 0; }
    body { background: #0e0e10; color: #efeff1; font-family: system-ui, sans-serif;
           min-height: 100vh; padding: 28px 24px; }
    h1   { font-size: 1.4rem; font-weight: 700; margin-bottom: 24px; }
    h1 small { font-size: .85rem; font-weight: 400; color: #adadb8; margin-left: 8px; }
    .grid { display: grid; grid-template-columns: repeat(auto-fill, minmax(230px, 1fr)); gap: 14px; }
    .card { background: #18181b; border: 1px solid #2a2a2e; border-radius: 12px; padding: 20px; }
    .card-head { display: flex; align-items: center; gap: 10px; margin-bottom: 12px; }
    .dot  { width: 12px; height: 12px; border-radius: 50%; flex-shrink: 0; }
    .card-title { font-weight: 600; font-size: 1.05rem; }
    .channel { color: #adadb8; font-size: .85rem; margin-bottom: 10px; min-height: 1.1em; }
    .badge { display: inline-block; padding: 3px 10px; border-radius: 20px;
             font-size: .78rem; font-weight: 500; margin-bottom: 13px; }
    .ok  { background: #0c3d1a; color: #00e676; }
    .wait{ background: #3d2c00; color: #ffb300; }
    .off { background: #2a2a2e; color: #adadb8; }
    .dis { background: #1c1c1f; color: #565658; }
    .actions { display: flex; gap: 8px; flex-wrap: wrap; }
    .btn { padding: 6px 14px; border-radius: 8px; border: none; cursor: pointer;
           font-size: .83rem; font-weight: 500; text-decoration: none;
           display: inline-block; transition: opacity .12s; }
    .btn:hover { opacity: .8; }
    .btn-cfg  { background: #2a2a2e; color: #efeff1; }
    .btn-rec  { background: #23233a; color: #bf94ff; }
    .footer { margin-top: 28px; color: #565658; font-size: .8rem; text-align: center; }
    .footer a { color: #adadb8; }
  </style>
</head>
<body>
  <h1>&#9632; TelsaNix <small>Panel de conexiones</small></h1>
  <div class="grid" id="grid">
    <div style="color:#adadb8;grid-column:1/-1;text-align:center;padding:40px">Cargando...</div>
  </div>
  <div class="footer">Se actualiza cada 3 s &middot; <a href="/">Refrescar</a></div>
  <script>
    const PLATS = [
      { id:'twitch',  label:'Twitch',  color:'#9146FF' },
      { id:'youtube', label:'YouTube', color:'#FF0000' },
      { id:'kick',    label:'Kick',    color:'#53FC18' },
      { id:'tiktok',  label:'TikTok',  color:'#EE1D52' }
    ];
    function esc(s) {
      return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;')
                      .replace(/"/g,'&quot;').replace(/'/g,'&#39;');
    }
    function badgeHtml(p) {
      if (!p.enabled)  return '<span class="badge dis">Deshabilitado</span>';
      if (p.connected) return '<span class="badge ok">&#10003; Conectado</span>';
      if (p.connecting)return '<span class="badge wait">&#9679; Conectando&hellip;</span>';
      return '<span class="badge off">Desconectado</span>';
    }
    function render(status) {
      document.getElementById('grid').innerHTML = PLATS.map(pl => {
        const p = status[pl.id] || {};
        const ch = p.channel ? esc(p.channel) : '<em style="color:#565658">Sin canal</em>';
        return `<div class="card">
          <div class="card-head">
            <div class="dot" style="background:${pl.color}"></div>
            <span class="card-title">${pl.label}</span>
          </div>
          <div class="channel">${ch}</div>
          ${badgeHtml(p)}
          <div class="actions">
            <a class="btn btn-cfg" href="/connect/${pl.id}">Configurar</a>
            ${p.enabled ? `<button class="btn btn-rec" onclick="reconnect('${pl.id}')">Reconectar</button>` : ''}
          </div>
        </div>`;
      }).join('');
    }
    function reconnect(id) { fetch('/api/connect/'+id).catch(()=>{}); }
    function refresh() {
      fetch('/api/status').then(r=>r.json()).then(render).catch(()=>{});
    }
    refresh();
    setInterval(refresh, 3000);
  </script>
</body>
</html>
""";
    }

    /**
     * Adds a channel field and a device-code login. startDeviceFlow posts clientId with an empty
     * value to /api/device-start. On ok it polls /api/device-poll once at once and then every 3 s.
     * The timer handle lives in _pollTimer, shared with the poll and cancel functions. A pending
     * reply with a userCode shows the code box. An authorized reply stops the timer and returns to
     * / after 2500 ms. An error reply stops the timer and restores the start button. Any other
     * status, or a failed poll, leaves the timer running. Cancel stops the timer before notifying
     * the server.
     */
    public static String wizardTwitch() {
        return wizard("Twitch", "#9146FF", "twitch", """
<div class="section">
  <div class="stitle">Canal de chat</div>
  <div class="frow">
    <input id="channelName" type="text" placeholder="nombre del canal (sin #)" class="inp">
    <button class="btn" onclick="save('channelName')">Guardar</button>
  </div>
  <div id="msg-channelName" class="msg"></div>
</div>
<div class="section">
  <div class="stitle">Autenticaci&oacute;n con Twitch</div>
  <p class="hint" style="margin-bottom:14px">
    Haz clic en <strong>Iniciar</strong>, ve a
    <a href="https://www.twitch.tv/activate" target="_blank" style="color:#9146FF">twitch.tv/activate</a>
    e introduce el c&oacute;digo que aparece aqu&iacute;.
  </p>
  <button class="btn btn-accent" id="btn-device" onclick="startDeviceFlow()">&#9654; Iniciar autenticaci&oacute;n</button>
  <button class="btn" id="btn-cancel"
          style="display:none;background:#3d1a1a;color:#ff6b6b;border-color:#8b3030"
          onclick="cancelDeviceFlow()">&#10005; Cancelar</button>
  <div id="device-box" style="display:none;margin-top:18px;text-align:center">
    <div id="device-user-code"
         style="font-size:2.2rem;font-weight:800;color:#9146FF;letter-spacing:.18em;
                background:#0e0e10;border:2px solid #9146FF44;border-radius:10px;
                padding:14px 24px;display:inline-block;margin-bottom:14px">----</div>
    <br>
    <a href="https://www.twitch.tv/activate" target="_blank"
       class="btn btn-accent" style="font-size:.95rem">Abrir twitch.tv/activate &#8599;</a>
    <p class="hint" style="margin-top:10px">Introduce el c&oacute;digo de arriba y haz clic en Autorizar.</p>
  </div>
  <div id="msg-device" class="msg" style="margin-top:10px;text-align:center"></div>
</div>
<script>
  var _pollTimer = null;
  async function startDeviceFlow() {
    setMsg('device','Conectando con Twitch&hellip;',true);
    document.getElementById('btn-device').style.display = 'none';
    document.getElementById('btn-cancel').style.display = '';
    document.getElementById('device-box').style.display = 'none';
    try {
      var res = await fetch('/api/device-start',{method:'POST',
        headers:{'Content-Type':'application/x-www-form-urlencoded'},
        body:'clientId='});
      var j = await res.json();
      if (!j.ok) { setMsg('device',j.error ? esc(j.error) : 'Error al iniciar',false); resetDeviceBtn(); return; }
      _pollTimer = setInterval(pollDeviceStatus, 3000);
      pollDeviceStatus();
    } catch(e) { setMsg('device','Error de conexi&oacute;n',false); resetDeviceBtn(); }
  }
  async function pollDeviceStatus() {
    try {
      var j = await fetch('/api/device-poll').then(function(r){return r.json();});
      if (j.status === 'pending' && j.userCode) {
        document.getElementById('device-user-code').textContent = j.userCode;
        document.getElementById('device-box').style.display = '';
        setMsg('device','&#9203; Esperando que autorices en Twitch&hellip;',true);
      } else if (j.status === 'authorized') {
        clearInterval(_pollTimer);
        var code = document.getElementById('device-user-code');
        code.textContent = '\\u2713'; code.style.color = '#00e676';
        var who = j.username ? 'como <strong>'+esc(j.username)+'</strong>' : '';
        setMsg('device','<span style="color:#00e676">&#10003; Conectado '+who+'</span>',true);
        document.getElementById('btn-cancel').style.display = 'none';
        setTimeout(function(){location.href='/';}, 2500);
      } else if (j.status === 'error') {
        clearInterval(_pollTimer);
        setMsg('device',j.error ? esc(j.error) : 'Error desconocido',false);
        resetDeviceBtn();
      }
    } catch(e) {}
  }
  async function cancelDeviceFlow() {
    clearInterval(_pollTimer);
    await fetch('/api/device-cancel').catch(function(){});
    setMsg('device','Cancelado',false);
    resetDeviceBtn();
    document.getElementById('device-box').style.display = 'none';
  }
  function resetDeviceBtn() {
    document.getElementById('btn-device').style.display = '';
    document.getElementById('btn-cancel').style.display = 'none';
  }
</script>
""");
    }

    /**
     * Has a single channelHandle field. The shell's save() posts platform=youtube,
     * field=channelHandle and the trimmed input value to /api/config.
     */
    public static String wizardYoutube() {
        // Each input id doubles as the posted field name and as the suffix of its msg- div.
        // Renaming one without the others leaves the save status unshown, because setMsg returns
        // when msg-<id> is missing.
        return wizard("YouTube", "#FF0000", "youtube", """
<div class="section">
  <div class="stitle">Canal de YouTube</div>
  <div class="frow">
    <input id="channelHandle" type="text" placeholder="@handle o UCxxxx..." class="inp">
    <button class="btn" onclick="save('channelHandle')">Guardar</button>
  </div>
  <div id="msg-channelHandle" class="msg"></div>
  <p class="hint" style="margin-top:8px">Ejemplo: @MiCanal &nbsp;&middot;&nbsp; TelsaNix usar&aacute; la API p&uacute;blica de YouTube.</p>
</div>
""");
    }

    /**
     * Has two fields, channelName and manualChatroomId, each saved on its own button. An empty
     * chatroom value is still posted, trimmed to "".
     */
    public static String wizardKick() {
        return wizard("Kick", "#53FC18", "kick", """
<div class="section">
  <div class="stitle">Canal de Kick</div>
  <div class="frow">
    <input id="channelName" type="text" placeholder="nombre del canal" class="inp">
    <button class="btn" onclick="save('channelName')">Guardar</button>
  </div>
  <div id="msg-channelName" class="msg"></div>
</div>
<div class="section">
  <div class="stitle">Chatroom ID <span class="hint">(manual &mdash; opcional)</span></div>
  <div class="frow">
    <input id="manualChatroomId" type="text" placeholder="ID num&eacute;rico (dejar vac&iacute;o para auto)" class="inp">
    <button class="btn" onclick="save('manualChatroomId')">Guardar</button>
  </div>
  <div id="msg-manualChatroomId" class="msg"></div>
  <p class="hint" style="margin-top:8px">Solo necesario si la detecci&oacute;n autom&aacute;tica falla.</p>
</div>
""");
    }

    /**
     * The sessionId input has type password, which only masks it on screen. save() sends it
     * form-encoded in the same way as every other field.
     */
    public static String wizardTiktok() {
        return wizard("TikTok", "#EE1D52", "tiktok", """
<div class="section">
  <div class="stitle">Canal de TikTok</div>
  <div class="frow">
    <input id="channelName" type="text" placeholder="@nombre (sin @)" class="inp">
    <button class="btn" onclick="save('channelName')">Guardar</button>
  </div>
  <div id="msg-channelName" class="msg"></div>
</div>
<div class="section">
  <div class="stitle">Session ID <span class="hint">(streams privados &mdash; opcional)</span></div>
  <div class="frow">
    <input id="sessionId" type="password" placeholder="sessionid cookie de tiktok.com" class="inp">
    <button class="btn" onclick="save('sessionId')">Guardar</button>
  </div>
  <div id="msg-sessionId" class="msg"></div>
  <p class="hint" style="margin-top:8px">F12 &rarr; Application &rarr; Cookies &rarr; tiktok.com &rarr; sessionid</p>
</div>
""");
    }

    /**
     * Fixed page with no parameters, returned as written.
     */
    public static String oauthCallbackSuccess() {
        return """
<!DOCTYPE html>
<html lang="es">
<head>
  <meta charset="utf-8">
  <title>TelsaNix &mdash; Twitch Auth</title>
  <style>
    body { background:#0e0e10; color:#fff; font-family:system-ui,sans-serif;
           display:flex; flex-direction:column; align-items:center;
           justify-content:center; height:100vh; margin:0; gap:16px; }
    h2 { color:#9146FF; }
  </style>
</head>
<body>
  <h2>&#9679; TelsaNix &mdash; Twitch Auth</h2>
  <p style="color:#00e676;font-size:1.1rem">&#10003; Conectado. Puedes cerrar esta pesta&ntilde;a.</p>
</body>
</html>
""";
    }

    /**
     * Same layout as the success page, with the given reason shown after "Error:".
     */
    public static String oauthCallbackError(String reason) {
        // The reason is escaped before formatted() places it at %s, so "<b>" appears as the text
        // "&lt;b&gt;" rather than markup. The template has no other % sign, and a % inside the
        // reason is an argument, not a format directive. A null reason stays null through
        // escapeHtml and is printed as "null".
        return """
<!DOCTYPE html>
<html lang="es">
<head>
  <meta charset="utf-8">
  <title>TelsaNix &mdash; Twitch Auth</title>
  <style>
    body { background:#0e0e10; color:#fff; font-family:system-ui,sans-serif;
           display:flex; flex-direction:column; align-items:center;
           justify-content:center; height:100vh; margin:0; gap:16px; }
    h2 { color:#9146FF; }
  </style>
</head>
<body>
  <h2>&#9679; TelsaNix &mdash; Twitch Auth</h2>
  <p style="color:#ff4444;font-size:1.1rem">&#10007; Error: %s</p>
  <p style="color:#adadb8;font-size:.9rem">Cierra esta pesta&ntilde;a e int&eacute;ntalo de nuevo.</p>
</body>
</html>
""".formatted(escapeHtml(reason));
    }

    /**
     * Fixed Spotify-themed page (green heading, #1DB954) with no parameters.
     */
    public static String spotifyCallbackSuccess() {
        return """
<!DOCTYPE html>
<html lang="es">
<head>
  <meta charset="utf-8">
  <title>TelsaNix &mdash; Spotify Auth</title>
  <style>
    body { background:#0e0e10; color:#fff; font-family:system-ui,sans-serif;
           display:flex; flex-direction:column; align-items:center;
           justify-content:center; height:100vh; margin:0; gap:16px; }
    h2 { color:#1DB954; }
  </style>
</head>
<body>
  <h2>&#9679; TelsaNix &mdash; Spotify Auth</h2>
  <p style="color:#00e676;font-size:1.1rem">&#10003; Conectado. Puedes cerrar esta pesta&ntilde;a.</p>
</body>
</html>
""";
    }

    /**
     * Works like oauthCallbackError, with the reason escaped and then substituted at the single
     * %s.
     */
    public static String spotifyCallbackError(String reason) {
        // A null reason is printed as "null"; a reason such as a&b becomes a&amp;b in the output.
        return """
<!DOCTYPE html>
<html lang="es">
<head>
  <meta charset="utf-8">
  <title>TelsaNix &mdash; Spotify Auth</title>
  <style>
    body { background:#0e0e10; color:#fff; font-family:system-ui,sans-serif;
           display:flex; flex-direction:column; align-items:center;
           justify-content:center; height:100vh; margin:0; gap:16px; }
    h2 { color:#1DB954; }
  </style>
</head>
<body>
  <h2>&#9679; TelsaNix &mdash; Spotify Auth</h2>
  <p style="color:#ff4444;font-size:1.1rem">&#10007; Error: %s</p>
  <p style="color:#adadb8;font-size:.9rem">Cierra esta pesta&ntilde;a e int&eacute;ntalo de nuevo.</p>
</body>
</html>
""".formatted(escapeHtml(reason));
    }

    // Escapes text before it is placed into an HTML page; null is passed through unchanged.
    private static String escapeHtml(String text) {
        if (text == null) return null;
        // "&" is replaced first so the entities made by the later steps are not escaped again. For
        // example, "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // ── Shared wizard shell ────────────────────────
    private static String wizard(String name, String color, String platform, String body) {
        // Template tokens are replaced in order, with BODY last, so any {{...}} text inside a body
        // fragment is left as written. name, color and platform are inserted without escaping, and
        // each caller here passes constant literals. Color must be a 6-digit hex value: appending
        // 22, 33, 55 or 88 then yields an 8-digit CSS color with alpha, such as #9146FF22, a faint
        // tint. PLATFORM lands inside a single-quoted JavaScript string. The script's save()
        // URL-encodes platform, field and value for /api/config. connectPlatform() issues a GET to
        // /api/connect/<platform> and shows the server's error text through esc.
        return """
<!DOCTYPE html>
<html lang="es">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>TelsaNix &mdash; {{NAME}}</title>
  <style>
    *, *::before, *::after { box-sizing: border-box; margin: 0; padding: 0; }
    body { background: #0e0e10; color: #efeff1; font-family: system-ui, sans-serif;
           min-height: 100vh; padding: 28px 24px; }
    .header { display: flex; align-items: center; gap: 12px; margin-bottom: 26px; }
    .dot { width: 14px; height: 14px; border-radius: 50%; background: {{COLOR}}; flex-shrink: 0; }
    h1 { font-size: 1.35rem; font-weight: 700; }
    .back { margin-left: auto; color: #adadb8; text-decoration: none; font-size: .9rem; }
    .back:hover { color: #efeff1; }
    .section { background: #18181b; border: 1px solid #2a2a2e; border-radius: 10px;
                padding: 20px; margin-bottom: 14px; }
    .stitle { font-weight: 600; margin-bottom: 12px; font-size: .93rem; }
    .frow { display: flex; gap: 8px; }
    .inp { flex: 1; background: #0e0e10; border: 1px solid #3a3a3e; border-radius: 8px;
           padding: 9px 12px; color: #efeff1; font-size: .9rem; outline: none; min-width: 0; }
    .inp:focus { border-color: {{COLOR}}; }
    .btn { padding: 9px 16px; border-radius: 8px; border: 1px solid transparent;
           cursor: pointer; font-size: .85rem; font-weight: 500;
           background: #2a2a2e; color: #efeff1; transition: opacity .12s; white-space: nowrap; }
    .btn:hover { opacity: .8; }
    .btn-accent { background: {{COLOR}}22; color: {{COLOR}}; border-color: {{COLOR}}55; }
    .btn-connect { padding: 11px 20px; font-size: .95rem; background: {{COLOR}}33;
                    color: {{COLOR}}; border-color: {{COLOR}}88;
                    width: 100%; margin-top: 6px; border-radius: 10px; }
    .hint { color: #adadb8; font-size: .8rem; }
    .msg { font-size: .83rem; min-height: 1.3em; margin-top: 6px; }
    .ok  { color: #00e676; }
    .err { color: #ff4444; }
  </style>
</head>
<body>
  <div class="header">
    <div class="dot"></div>
    <h1>{{NAME}}</h1>
    <a class="back" href="/">&larr; Volver</a>
  </div>
{{BODY}}
  <div class="section">
    <div class="stitle">Conectar</div>
    <button class="btn btn-connect" onclick="connectPlatform()">Conectar {{NAME}}</button>
    <div id="msg-connect" class="msg" style="text-align:center"></div>
  </div>
  <script>
    const PLAT = '{{PLATFORM}}';
    function esc(s) {
      return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;')
                      .replace(/"/g,'&quot;').replace(/'/g,'&#39;');
    }
    function setMsg(id, html, isOk) {
      const el = document.getElementById('msg-' + id);
      if (!el) return;
      el.className = 'msg ' + (isOk ? 'ok' : 'err');
      el.innerHTML = html;
    }
    async function save(field) {
      const el = document.getElementById(field);
      if (!el) return;
      try {
        const res = await fetch('/api/config', {
          method: 'POST',
          headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
          body: 'platform=' + encodeURIComponent(PLAT)
               + '&field='   + encodeURIComponent(field)
               + '&value='   + encodeURIComponent(el.value.trim())
        });
        const j = await res.json();
        setMsg(field, j.ok ? '&#10003; Guardado' : 'Error al guardar', j.ok);
      } catch { setMsg(field, 'Error de conexi&oacute;n', false); }
    }
    async function connectPlatform() {
      setMsg('connect', 'Conectando&hellip;', true);
      try {
        const res = await fetch('/api/connect/' + PLAT);
        const j   = await res.json();
        setMsg('connect',
          j.ok ? '&#10003; Solicitud enviada &mdash; revisa el chat de Minecraft'
               : ('Error: ' + esc(j.error || 'desconocido')), j.ok);
      } catch { setMsg('connect', 'Error de conexi&oacute;n', false); }
    }
  </script>
</body>
</html>
"""
        .replace("{{NAME}}", name)
        .replace("{{COLOR}}", color)
        .replace("{{PLATFORM}}", platform)
        .replace("{{BODY}}", body);
    }
}
