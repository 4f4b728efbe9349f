// Stand-in for the VisuAll app's HTTP backend: it stores what it is sent (in memory, per account email) and answers from that store; nothing is canned.
// Usage: node stubs/server.js [port]   (or env PORT; default 8080; 0 picks a free port). Listens on 127.0.0.1 only.
// Success: 200 {"data": ...}. Error: 4xx {"message": "..."}. The calling device is read from the X-Device-Id header.
'use strict';
const http = require('http');
const crypto = require('crypto');

const DEFICIENCIES = ['NONE', 'PROTAN', 'DEUTAN', 'TRITAN'];
const SOURCES = ['MANUAL', 'CURATED', 'NORMAL_RESULT'];
const BAND_COUNT = 18;
const RESERVED = new Set(['selection', 'all', 'baselines', 'generate', 'chat']);

class HttpError extends Error { constructor(status, message) { super(message); this.status = status; } }
const fail = (status, message) => { throw new HttpError(status, message); };

// ── store ────────────────────────────────────────────────────────────────────
const accounts = new Map(); // email -> account
function account(email) {
  if (!accounts.has(email)) {
    accounts.set(email, {
      calibration: null, eyeTest: null,
      filters: null,            // {presets, activeId, enabled}; null until the first filter write
      baselines: [], history: [], // history rows: {id, deviceId, filterContext, results, takenAtMs, seq}
    });
  }
  return accounts.get(email);
}
function filtersOf(acc) {
  if (!acc.filters) acc.filters = { presets: [], activeId: null, enabled: false };
  return acc.filters;
}
const collectionView = (acc) => acc.filters || { presets: [], activeId: null, enabled: false };
let historySeq = 0;

// ── validation ───────────────────────────────────────────────────────────────
const isObj = (v) => v !== null && typeof v === 'object' && !Array.isArray(v);
function emailFrom(body) {
  if (!isObj(body) || typeof body.email !== 'string' || !body.email.trim()) fail(400, 'email is required');
  return body.email.trim();
}
function pathEmail(seg) {
  let e;
  try { e = decodeURIComponent(seg).trim(); } catch { fail(400, 'bad email in path'); }
  if (!e) fail(400, 'email is required');
  return e;
}
function checkBands(map, what) {
  if (map === undefined || map === null) return {};
  if (!isObj(map)) fail(400, `${what} must be an object of band index -> {hue, saturation, luminance}`);
  const out = {};
  for (const [k, v] of Object.entries(map)) {
    const i = Number(k);
    if (!/^\d+$/.test(k) || i >= BAND_COUNT) fail(400, `${what} key "${k}" is not a band 0..${BAND_COUNT - 1}`);
    if (!isObj(v)) fail(400, `${what}["${k}"] must be an object`);
    const band = {};
    for (const f of ['hue', 'saturation', 'luminance']) {
      if (v[f] !== undefined && v[f] !== null && typeof v[f] !== 'number') fail(400, `${what}["${k}"].${f} must be a number`);
      band[f] = typeof v[f] === 'number' ? v[f] : 0;
    }
    out[i] = band;
  }
  return out;
}
function checkDeficiency(v, what = 'deficiency') {
  if (!DEFICIENCIES.includes(v)) fail(400, `${what} must be one of ${DEFICIENCIES.join(', ')}`);
  return v;
}
function checkSeverity(v, what = 'severityPct') {
  if (!Number.isInteger(v)) fail(400, `${what} must be an integer`);
  return v;
}
function presetFields(body) {
  if (typeof body.name !== 'string') fail(400, 'name must be a string');
  if (!SOURCES.includes(body.source)) fail(400, `source must be one of ${SOURCES.join(', ')}`);
  return {
    name: body.name, deficiency: checkDeficiency(body.deficiency), severityPct: checkSeverity(body.severityPct),
    source: body.source, hslByBand: checkBands(body.hslByBand, 'hslByBand'),
  };
}
const newPreset = (fields) => ({ id: crypto.randomUUID(), ...fields, savedAtMs: Date.now() });

// ── eye test -> baselines (filter/FilterDerivation.kt) ───────────────────────
const SEVERITY_FLOOR = { Normal: 0, VeryMild: 25, Mild: 45, Moderate: 65, Severe: 100 };
const CONE = { Protan: ['PROTAN', 'red'], Deutan: ['DEUTAN', 'green'], Tritan: ['TRITAN', 'blue'] };
function deriveBaselines(r) {
  // Field names are EyeTestPhase.Results as Gson writes them; the EyeTestEngine-style names are accepted too.
  const inconclusive = r.inconclusive ?? r.isInconclusive;
  const cone = r.deficiencyType !== undefined ? r.deficiencyType : r.defectiveAxis;
  if (typeof inconclusive !== 'boolean') fail(400, 'eyeTest.inconclusive must be a boolean');
  if (typeof r.severity !== 'string') fail(400, 'eyeTest.severity is required');
  if (cone != null && !CONE[cone]) fail(400, 'eyeTest.deficiencyType must be Protan, Deutan, Tritan or null');
  if (inconclusive) return [];
  const now = Date.now();
  if (cone != null) {
    const [def, axisKey] = CONE[cone];
    const axis = r[axisKey] ?? r[{ red: 'protan', green: 'deutan', blue: 'tritan' }[axisKey]];
    if (!isObj(axis) || typeof axis.percent !== 'number') fail(400, `eyeTest.${axisKey}.percent is required`);
    const floor = SEVERITY_FLOOR[r.severity];
    if (floor === undefined) return []; // Unknown severity: no filter
    const sev = Math.max(floor, Math.min(100, Math.max(0, Math.trunc(axis.percent))));
    if (sev > 0) {
      const label = def[0] + def.slice(1).toLowerCase();
      return [{ id: crypto.randomUUID(), name: `${label} baseline`, deficiency: def, severityPct: sev,
        source: 'CURATED', savedAtMs: now, hslByBand: {} }];
    }
  }
  // Normal result (no deficiency type, or a zero severity): FilterProfile.normalDefault as a preset.
  if (r.severity === 'Unknown') return [];
  return [{ id: crypto.randomUUID(), name: 'Normal vision', deficiency: 'NONE', severityPct: 100,
    source: 'NORMAL_RESULT', savedAtMs: now, hslByBand: {} }];
}

// ── chat (plain parsing of the last user message) ────────────────────────────
const bandForHue = (deg) => Math.round((((deg % 360) + 360) % 360) / (360 / BAND_COUNT)) % BAND_COUNT;
const COLOUR_HUES = [
  [/^reds?$/, 0, 'red'], [/^oranges?$/, 30, 'orange'], [/^yellows?$/, 60, 'yellow'], [/^(limes?|chartreuse)$/, 90, 'lime'],
  [/^greens?$/, 120, 'green'], [/^(mint|spring)$/, 150, 'mint'], [/^(cyans?|aqua|teal|turquoise)$/, 180, 'cyan'],
  [/^(azure|sky)$/, 210, 'azure'], [/^blues?$/, 240, 'blue'], [/^(purples?|violets?|indigo)$/, 270, 'violet'],
  [/^(magentas?|fuchsia)$/, 300, 'magenta'], [/^(pinks?|roses?)$/, 330, 'pink'],
];
const COLOUR_WORD = /\b(reds?|oranges?|yellows?|limes?|chartreuse|greens?|mint|spring|cyans?|aqua|teal|turquoise|azure|sky|blues?|purples?|violets?|indigo|magentas?|fuchsia|pinks?|roses?)\b/g;
const DEF_WORDS = [[/\bprotan\w*/, 'PROTAN'], [/\b(deutan|deuteran)\w*/, 'DEUTAN'], [/\btritan\w*/, 'TRITAN']];
const DEF_COLOUR = /\b(red|green|blue)[\s-]*(blind\w*|weak\w*|deficien\w*|anomal\w*|colou?r[\s-]*blind\w*)/;
const DEF_NAME = { NONE: 'no correction', PROTAN: 'protan (red)', DEUTAN: 'deutan (green)', TRITAN: 'tritan (blue)' };
const SAT_DOWN = /\b(less\s+(saturated|vivid|vibrant|intense|colou?rful)|desaturat\w*|dull\w*|mut(e|ed|er)|washed|gr[ae]y\w*)\b/;
const SAT_UP = /\b(saturat\w*|vivid\w*|vibrant\w*|intense|richer|more\s+colou?rful|pop)\b/;
const LUM_DOWN = /\b(darker|darken\w*|dimmer|dim|deeper|less\s+(bright|light))\b/;
const LUM_UP = /\b(lighter|lighten\w*|brighter|brighten\w*|paler|less\s+(dark|dim))\b/;
const STEP = 0.2, SEV_STEP = 10;
const round2 = (x) => Math.round(x * 100) / 100;
const clamp = (x, lo, hi) => Math.min(hi, Math.max(lo, x));

function chat(messages, current) {
  const last = [...messages].reverse().find((m) => isObj(m) && String(m.role).toLowerCase() === 'user');
  let text = (last && typeof last.text === 'string' ? last.text : '').toLowerCase();
  const changes = [], same = [], filter = {};
  let understood = false;

  // Deficiency: protan/deutan/tritan, "red-blind" etc., or "none"/"turn it off".
  let def = null;
  for (const [re, d] of DEF_WORDS) if (re.test(text)) def = d;
  const dc = text.match(DEF_COLOUR);
  if (dc) { def = { red: 'PROTAN', green: 'DEUTAN', blue: 'TRITAN' }[dc[1]]; text = text.replace(DEF_COLOUR, ' '); }
  if (/\b(no correction|normal vision|turn (it |the filter |the correction )?off)\b/.test(text)) def = 'NONE';
  const satDir = SAT_DOWN.test(text) ? -1 : SAT_UP.test(text) ? 1 : 0;
  const lumDir = LUM_DOWN.test(text) ? -1 : LUM_UP.test(text) ? 1 : 0;
  const bandVerb = satDir !== 0 || lumDir !== 0;
  // Without a band adjustment, a bare red/green/blue names a deficiency.
  if (!def && !bandVerb) { const m = text.match(/\b(red|green|blue)\b/); if (m) def = { red: 'PROTAN', green: 'DEUTAN', blue: 'TRITAN' }[m[1]]; }
  if (def) {
    understood = true;
    if (def !== current.deficiency) { filter.deficiency = def; changes.push(def === 'NONE' ? 'turned the correction off (no deficiency)' : `switched the correction to ${DEF_NAME[def]}`); }
    else same.push(`the correction is already ${DEF_NAME[def]}`);
  }

  // Severity: a percentage, "stronger" or "weaker".
  let sev = null;
  const pct = text.match(/(\d{1,3})\s*(%|percent\b)/) || text.match(/\b(?:severity|strength|intensity)\D{0,12}?(\d{1,3})\b/);
  if (pct) sev = clamp(parseInt(pct[1], 10), 0, 100);
  else if (/\b(stronger|increase|more correction|more strength)\b/.test(text)) sev = clamp(current.severityPct + SEV_STEP, 0, 100);
  else if (/\b(weaker|decrease|less correction|less strength|softer|gentler)\b/.test(text)) sev = clamp(current.severityPct - SEV_STEP, 0, 100);
  if (sev !== null) {
    understood = true;
    if (sev !== current.severityPct) {
      filter.severityPct = sev;
      changes.push(`${sev > current.severityPct ? 'raised' : 'lowered'} the strength from ${current.severityPct}% to ${sev}%`);
    } else same.push(`the strength is already ${sev}%`);
  }

  // Colour bands: a colour word or "band N", made more/less saturated or lighter/darker.
  if (bandVerb) {
    const bands = new Map();
    for (const m of text.matchAll(/\bband\s*(\d{1,2})\b/g)) { const i = +m[1]; if (i < BAND_COUNT) bands.set(i, `band ${i}`); }
    for (const m of text.matchAll(COLOUR_WORD)) {
      const [, hue, name] = COLOUR_HUES.find(([re]) => re.test(m[1]));
      const i = bandForHue(hue);
      if (!bands.has(i)) bands.set(i, `the ${name} band (band ${i}, around ${i * 20}°)`);
    }
    if (bands.size) understood = true;
    const map = JSON.parse(JSON.stringify(current.hslByBand));
    let touched = false;
    for (const [i, label] of bands) {
      const b = map[i] || { hue: 0, saturation: 0, luminance: 0 };
      const what = [];
      if (satDir) { const s = round2(clamp(b.saturation + satDir * STEP, -1, 1)); if (s !== b.saturation) { b.saturation = s; what.push(`${satDir > 0 ? 'more' : 'less'} saturated (saturation ${s})`); } }
      if (lumDir) { const l = round2(clamp(b.luminance + lumDir * STEP, -1, 1)); if (l !== b.luminance) { b.luminance = l; what.push(`${lumDir > 0 ? 'lighter' : 'darker'} (luminance ${l})`); } }
      if (!what.length) { same.push(`${label} is already at its limit`); continue; }
      touched = true;
      map[i] = b;
      if (Math.abs(b.hue) < 0.01 && Math.abs(b.saturation) < 0.01 && Math.abs(b.luminance) < 0.01) delete map[i];
      changes.push(`made ${label} ${what.join(' and ')}`);
    }
    if (touched) filter.hslByBand = map;
  }

  if (!understood) {
    return { reply: "I couldn't tell what to change. Name a deficiency (protan/red, deutan/green, tritan/blue), " +
      'ask for the correction to be stronger, weaker or a percentage, or name a colour band (e.g. "make greens more ' +
      'saturated", "make blue darker").' };
  }
  const join = (xs) => (xs.length > 1 ? `${xs.slice(0, -1).join(', ')} and ${xs[xs.length - 1]}` : xs[0]);
  const note = same.length ? ` Unchanged: ${join(same)}.` : '';
  if (!changes.length) return { reply: `Nothing changed.${note}` };
  return { reply: `I ${join(changes)}.${note}`, filter };
}

// ── routes ───────────────────────────────────────────────────────────────────
function userDataView(acc) {
  return { calibration: acc.calibration, eye_test: acc.eyeTest, filter: acc.filters };
}
function historyView(acc, deviceId) {
  return acc.history.slice().sort((a, b) => b.takenAtMs - a.takenAtMs || b.seq - a.seq).map((e) => ({
    id: e.id, deviceId: e.deviceId, thisDevice: !!deviceId && e.deviceId === deviceId,
    filtered: e.filterContext != null, filterContext: e.filterContext, results: e.results,
    takenAt: new Date(e.takenAtMs).toISOString(),
  }));
}

function route(method, parts, body, deviceId) {
  const [api, area, seg, extra] = parts;
  if (api !== 'api') fail(404, 'Not found');

  if (area === 'user-data') {
    if (method === 'GET' && seg && !extra) return userDataView(account(pathEmail(seg)));
    if (method === 'PUT' && !seg) {
      const acc = account(emailFrom(body));
      for (const wire of ['calibration', 'eyeTest']) {
        if (body[wire] !== undefined && body[wire] !== null && !isObj(body[wire])) fail(400, `${wire} must be an object or null`);
      }
      if (body.calibration !== undefined) acc.calibration = body.calibration;
      if (body.eyeTest !== undefined) acc.eyeTest = body.eyeTest;
      return userDataView(acc);
    }
  }

  if (area === 'filters') {
    if (seg === undefined) {
      if (method === 'POST') {
        const f = filtersOf(account(emailFrom(body)));
        const preset = newPreset(presetFields(body));
        f.presets.push(preset);
        return preset;
      }
    } else if (RESERVED.has(seg)) {
      if (seg === 'selection' && method === 'PUT' && !extra) {
        const f = filtersOf(account(emailFrom(body)));
        if (body.activeId !== undefined && body.activeId !== null) {
          if (typeof body.activeId !== 'string') fail(400, 'activeId must be a string');
          if (!f.presets.some((p) => p.id === body.activeId)) fail(404, `No preset ${body.activeId}`);
          f.activeId = body.activeId;
        }
        if (body.enabled !== undefined && body.enabled !== null) {
          if (typeof body.enabled !== 'boolean') fail(400, 'enabled must be a boolean');
          f.enabled = body.enabled;
        }
        return f;
      }
      if (seg === 'all' && method === 'DELETE' && !extra) {
        const acc = account(emailFrom(body));
        acc.filters = { presets: [], activeId: null, enabled: false };
        return acc.filters;
      }
      if (seg === 'baselines' && method === 'GET' && extra) return { baselines: account(pathEmail(extra)).baselines };
      if (seg === 'baselines' && method === 'DELETE' && !extra) {
        const acc = account(emailFrom(body));
        acc.baselines = [];
        return { baselines: acc.baselines };
      }
      if (seg === 'generate' && method === 'POST' && !extra) {
        const acc = account(emailFrom(body));
        if (!isObj(body.eyeTest)) fail(400, 'eyeTest must be an object');
        acc.baselines = deriveBaselines(body.eyeTest);
        return { baselines: acc.baselines };
      }
      if (seg === 'chat' && method === 'POST' && !extra) {
        emailFrom(body);
        if (!Array.isArray(body.messages)) fail(400, 'messages must be an array of {role, text}');
        const cf = body.currentFilter;
        if (!isObj(cf)) fail(400, 'currentFilter must be an object');
        const current = {
          deficiency: checkDeficiency(cf.deficiency, 'currentFilter.deficiency'),
          severityPct: checkSeverity(cf.severityPct, 'currentFilter.severityPct'),
          hslByBand: checkBands(cf.hslByBand, 'currentFilter.hslByBand'),
        };
        return chat(body.messages, current);
      }
    } else if (!extra) {
      if (method === 'GET') return collectionView(account(pathEmail(seg)));
      const id = decodeURIComponent(seg);
      if (method === 'PUT') {
        const f = filtersOf(account(emailFrom(body)));
        const fields = presetFields(body);
        const i = f.presets.findIndex((p) => p.id === id);
        if (i < 0) fail(404, `No preset ${id}`);
        f.presets[i] = { id, ...fields, savedAtMs: Date.now() };
        return f.presets[i];
      }
      if (method === 'DELETE') {
        const f = filtersOf(account(emailFrom(body)));
        if (!f.presets.some((p) => p.id === id)) fail(404, `No preset ${id}`);
        f.presets = f.presets.filter((p) => p.id !== id);
        if (f.activeId === id) f.activeId = null;
        return f;
      }
    }
  }

  if (area === 'eye-test-history' && !extra) {
    if (method === 'POST' && !seg) {
      const acc = account(emailFrom(body));
      if (!isObj(body.results)) fail(400, 'results must be an object');
      if (body.filterContext !== undefined && body.filterContext !== null && !isObj(body.filterContext)) fail(400, 'filterContext must be an object or null');
      // The app sends its entry's id and takenAt: a retried entry is stored once, with the time it was taken.
      const known = acc.history.find((e) => typeof body.id === 'string' && e.id === body.id);
      if (known) return historyView({ history: [known] }, deviceId)[0];
      const takenAtMs = Date.parse(body.takenAt);
      const row = { id: typeof body.id === 'string' && body.id ? body.id : crypto.randomUUID(), deviceId: deviceId || null,
        filterContext: body.filterContext ?? null, results: body.results,
        takenAtMs: Number.isNaN(takenAtMs) ? Date.now() : takenAtMs, seq: ++historySeq };
      acc.history.push(row);
      return historyView({ history: [row] }, deviceId)[0];
    }
    if (method === 'GET' && seg) return { entries: historyView(account(pathEmail(seg)), deviceId) };
    if (method === 'DELETE' && !seg) {
      const acc = account(emailFrom(body));
      if (!deviceId) fail(400, 'X-Device-Id header is required to delete this device\'s entries');
      const before = acc.history.length;
      acc.history = acc.history.filter((e) => e.deviceId !== deviceId);
      return { deleted: before - acc.history.length };
    }
  }
  fail(404, `No route for ${method} /${parts.join('/')}`);
}

// ── HTTP ─────────────────────────────────────────────────────────────────────
function send(res, status, obj) {
  const text = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    try {
      const raw = Buffer.concat(chunks).toString('utf8');
      let body = {};
      if (raw.trim()) {
        try { body = JSON.parse(raw); } catch { fail(400, 'Body is not valid JSON'); }
      }
      const path = new URL(req.url, 'http://localhost').pathname;
      const parts = path.split('/').filter(Boolean);
      const deviceId = (req.headers['x-device-id'] || '').trim();
      send(res, 200, { data: route(req.method, parts, body, deviceId) });
    } catch (e) {
      if (e instanceof HttpError) send(res, e.status, { message: e.message });
      else { console.error(e); send(res, 500, { message: 'Internal error: ' + e.message }); }
    }
  });
});

const portArg = process.argv[2] ?? process.env.PORT ?? '8080';
const port = Number(portArg);
if (!Number.isInteger(port) || port < 0 || port > 65535) {
  console.error(`bad port: ${portArg}`);
  process.exit(2);
}
server.listen(port, '127.0.0.1', () => console.log(`listening on ${server.address().port}`));
