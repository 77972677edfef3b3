/*
 * Stand-in for the messaging SDK's server (the device API of Device.java and
 * WebServicesHelper.java), which can't be had here. It keeps devices (ids it assigns, tags,
 * custom attributes, user id, unique id, token, geo-IP flag), each device's copy of the messages
 * of messages.json with its read and deleted flags, and the sessions and locations posted, all in
 * memory. Every answer is computed from that state. The images that messages.json names
 * (/images/NAME.png) are served, as an image host would, without the app key, from the placeholder
 * NAME.png beside this file.
 *
 *   node server.js [port]      (default 8108, on 127.0.0.1)
 */
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'messages.json'), 'utf8'));
const port = Number(process.argv[2] || process.env.MESSAGING_PORT || 8108);
const devices = new Map();

const DEVICE_FIELDS = ['token', 'locale', 'time_zone', 'hardware_name', 'hardware_version', 'os_name', 'os_version',
  'sdk_version', 'badge', 'app_version', 'api_version', 'user_id', 'carnival_device_id', 'notifications_allowed',
  'disabled_geoip_tracking'];

function appKeyOf(req) {
  const auth = req.headers.authorization || '';
  if (!auth.startsWith('Basic ')) return null;
  const user = Buffer.from(auth.slice(6), 'base64').toString('utf8').split(':')[0];
  return user.length === 40 ? user : null;
}

function applyDevice(device, json) {
  for (const field of DEVICE_FIELDS) {
    if (field in json) device[field] = json[field];
  }
  if ('advertiser_id' in json) device.unique_id = json.advertiser_id;
  if (Array.isArray(json.tags)) device.tags = json.tags.map(String);
  for (const [key, attribute] of Object.entries(json.custom || {})) {
    if (attribute === null || attribute.value === null || attribute.value === undefined) delete device.custom[key];
    else device.custom[key] = {type: attribute.type, value: attribute.value};
  }
}

function newDevice(appKey, json) {
  const device = {id: crypto.randomUUID(), app_key: appKey, tags: [], custom: {}, sessions: [], locations: [],
    shown_in_app: new Set(),
    messages: data.messages.map(m => Object.assign({}, m, {is_read: false, deleted: false}))};
  applyDevice(device, json);
  devices.set(device.id, device);
  return device;
}

function deviceJson(device) {
  const json = {id: device.id, tags: device.tags, custom: device.custom, advertiser_id: device.unique_id || null};
  for (const field of DEVICE_FIELDS) if (field in device) json[field] = device[field];
  return {device: json, project_id: data.project_id};
}

function messageJson(message) {
  const json = Object.assign({}, message);
  delete json.deleted;
  delete json.in_app;
  return json;
}

const live = device => device.messages.filter(m => !m.deleted);
const unread = device => live(device).filter(m => !m.is_read).length;
const find = (device, id) => live(device).find(m => m.id === id);
const escape = text => String(text || '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');
const base = req => 'http://' + req.headers.host;

function streamHtml(req, device) {
  const items = live(device).map(m =>
    `<li id="${escape(m.id)}"><a href="${base(req)}/v6/devices/${device.id}/messages/${escape(m.id)}?type=${escape(m.type)}">` +
    `${escape(m.title)}</a> <button onclick="CarnivalSdk.deleteMessage('${escape(m.id)}')">Delete</button></li>`).join('\n');
  return `<!DOCTYPE html><html><head><title>Messages</title><script>
var Carnival = {removeMessageFromStream: function (id) { var e = document.getElementById(id); if (e) e.remove(); }};
</script></head><body><ul>\n${items}\n</ul></body></html>`;
}

function messageHtml(message) {
  const media = message.card_image_url ? `<img src="${escape(message.card_image_url)}">` : '';
  return `<!DOCTYPE html><html><head><title>${escape(message.title)}</title></head><body style="color:#${escape(message.fg)};` +
    `background:#${escape(message.bg)}"><h1>${escape(message.title)}</h1>${media}<p>${escape(message.text)}</p></body></html>`;
}

function route(req, body) {
  const appKey = appKeyOf(req);
  if (!appKey) return [401, {error: 'app key required'}];
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean);
  if (parts[0] !== 'v6' || parts[1] !== 'devices' || parts.length < 3) return [404, {error: 'not found'}];
  const deviceId = parts[2].replace(/\.json$/, '');
  const device = devices.get(deviceId);
  if (!device || device.app_key !== appKey) return [404, {error: 'device not found'}];
  const rest = parts.slice(3).join('/');
  const method = req.method;

  if (rest === '' && method === 'GET') return [200, deviceJson(device)];
  if (rest === '' && method === 'PUT') { applyDevice(device, body.device || {}); return [200, deviceJson(device)]; }
  if (rest === 'messages.json' && method === 'GET')
    return [200, {messages: live(device).map(messageJson), unread_count: unread(device)}];
  if (rest === 'messages.html' && method === 'GET') return [200, streamHtml(req, device)];
  if (rest === 'messages/unread_count.json' && method === 'GET') return [200, {unread_count: unread(device)}];
  if (rest === 'messages/in_app_message.json' && method === 'GET') {
    const message = live(device).find(m => m.in_app && !m.is_read && !device.shown_in_app.has(m.id));
    if (message) device.shown_in_app.add(message.id);
    return [200, {message: message ? messageJson(message) : null, unread_count: unread(device)}];
  }
  if (rest === 'messages/mark_as_read.json' && method === 'POST') {
    for (const id of body.message_ids || []) { const m = find(device, id); if (m) m.is_read = true; }
    return [200, {unread_count: unread(device)}];
  }
  if (rest === 'sessions.json' && method === 'POST') { device.sessions.push(body.session || body); return [200, {}]; }
  if (rest === 'sessions.json' && method === 'GET') return [200, {sessions: device.sessions}];
  if (rest === 'locations.json' && method === 'POST') { device.locations.push(body.location || body); return [200, {}]; }
  if (rest === 'locations.json' && method === 'GET') return [200, {locations: device.locations}];

  let match = rest.match(/^notifications\/([^/]+)\/message\.json$/);
  if (match && method === 'GET') {
    const message = live(device).find(m => (m.notifications || []).some(n => n.id === match[1]));
    return message ? [200, {message: messageJson(message), unread_count: unread(device)}] : [404, {error: 'no message'}];
  }
  match = rest.match(/^messages\/([^/]+)\/mark_as_read\.json$/);
  if (match && method === 'POST') {
    const message = find(device, match[1]);
    if (!message) return [404, {error: 'message not found'}];
    message.is_read = true;
    return [200, {unread_count: unread(device)}];
  }
  match = rest.match(/^messages\/([^/.]+)(?:\.(json|html))?$/);
  if (match) {
    const message = find(device, match[1]);
    if (!message) return [404, {error: 'message not found'}];
    if (method === 'DELETE') { message.deleted = true; return [200, {unread_count: unread(device)}]; }
    if (method === 'GET') return [200, match[2] === 'json' ? {message: messageJson(message)} : messageHtml(message)];
  }
  return [404, {error: 'not found'}];
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    const image = /^\/images\/([\w-]+\.png)$/.exec(new URL(req.url, 'http://localhost').pathname);
    const file = image && path.join(__dirname, image[1]);
    if (req.method === 'GET' && file && fs.existsSync(file)) {
      res.writeHead(200, {'Content-Type': 'image/png'});
      res.end(fs.readFileSync(file));
      return console.log(`GET ${req.url} -> 200`);
    }
    let body = {};
    try { body = raw ? JSON.parse(raw) : {}; } catch (e) { body = null; }
    let status, reply;
    const appKey = appKeyOf(req);
    if (body === null) [status, reply] = [400, {error: 'malformed JSON'}];
    else if (req.method === 'POST' && new URL(req.url, 'http://localhost').pathname === '/v6/devices.json')
      [status, reply] = appKey ? [201, deviceJson(newDevice(appKey, body.device || {}))] : [401, {error: 'app key required'}];
    else [status, reply] = route(req, body);
    const headers = {};
    const deviceId = (req.url.split('/')[3] || '').replace(/\.json$/, '');
    if (devices.has(deviceId)) headers['X-CARNIVAL-UNREAD-COUNT'] = String(unread(devices.get(deviceId)));
    if (typeof reply === 'string') headers['Content-Type'] = 'text/html; charset=utf-8';
    else { headers['Content-Type'] = 'application/json'; reply = JSON.stringify(reply); }
    res.writeHead(status, headers);
    res.end(reply);
    console.log(`${req.method} ${req.url} -> ${status}`);
  });
});
server.listen(port, '127.0.0.1', () => console.log(`messaging device API on http://127.0.0.1:${port}`));
