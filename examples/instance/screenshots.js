// Screenshots of the instance widgets example page: usage node --experimental-websocket screenshots.js URL OUTDIR
// drives chromium headless over the DevTools protocol: load, screenshot, click the next arrow, screenshot, click a link, screenshot
const { spawn } = require('child_process');
const fs = require('fs');
const [url, out] = process.argv.slice(2);
const dir = fs.mkdtempSync('/tmp/chr-');
const chr = spawn('chromium', ['--headless', '--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run',
  '--disable-background-networking', '--disable-component-update', '--disable-sync', '--user-data-dir=' + dir,
  '--remote-debugging-port=9333', '--window-size=900,900', 'about:blank'], { stdio: 'ignore' });
const sleep = ms => new Promise(r => setTimeout(r, ms));
(async () => {
  let targets;
  for (let i = 0; i < 50; i++) { try { targets = await (await fetch('http://127.0.0.1:9333/json')).json(); break; } catch (e) { await sleep(200); } }
  const ws = new WebSocket(targets.find(t => t.type === 'page').webSocketDebuggerUrl);
  await new Promise(r => ws.onopen = r);
  let id = 0; const pending = {};
  ws.onmessage = m => { const d = JSON.parse(m.data); if (pending[d.id]) { pending[d.id](d.result); delete pending[d.id]; } };
  const send = (method, params = {}) => new Promise(r => { pending[++id] = r; ws.send(JSON.stringify({ id, method, params })); });
  const evalJs = async e => (await send('Runtime.evaluate', { expression: e, returnByValue: true })).result.value;
  const shot = async name => { const r = await send('Page.captureScreenshot', { format: 'png' }); fs.writeFileSync(out + '/' + name, Buffer.from(r.data, 'base64')); console.log('saved ' + name); };
  const click = async sel => {
    const p = await evalJs(`(() => { const e = ${sel}; const b = e.getBoundingClientRect(); return {x: b.x + b.width / 2, y: b.y + b.height / 2, t: e.textContent || e.src}; })()`);
    console.log('click ' + p.t);
    for (const type of ['mousePressed', 'mouseReleased']) await send('Input.dispatchMouseEvent', { type, x: p.x, y: p.y, button: 'left', clickCount: 1 });
    await sleep(1500);
  };
  const text = () => evalJs(`document.getElementById('instance').innerText`);
  await send('Page.enable'); await send('Runtime.enable');
  await send('Page.navigate', { url }); await sleep(4000);
  // open the three disclosure panels (closed at first) by their headers
  for (const i of [0, 1, 2]) await click(`document.querySelectorAll('.formPanelInside .header')[${i}]`);
  console.log('--- first page\n' + await text()); await shot('1-first-page.png');
  await click(`document.querySelector('.nextLink')`);
  console.log('--- after next\n' + await text()); await shot('2-after-next.png');
  await click(`[...document.querySelectorAll('.formPanelInside a.gwt-Anchor')].find(a => a.textContent.startsWith('GFP staining protocol 1'))`);
  console.log('--- after link\n' + await text() + '\nlocation: ' + await evalJs('location.href')); await shot('3-after-link.png');
  ws.close(); chr.kill(); process.exit(0);
})().catch(e => { console.error(e); chr.kill(); process.exit(1); });
