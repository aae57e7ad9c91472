// Stand-in for the app's backend server (voicehub), which can't be had here: a small working
// replacement that keeps the rooms of registered users and their calls, speaking the messages of
// AppBackendClient over WebSocket (one JSON object per text frame). Listens on 127.0.0.1:8765,
// the URL of the app's asset ixledor_multiplayer.json; the PORT variable may change the port.
'use strict';

const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const port = Number(process.env.PORT || 8765);
const rooms = new Map();
let nextCall = 1;

function room(name) {
  if (!rooms.has(name)) rooms.set(name, { users: {}, calls: {}, watchers: new Set() });
  return rooms.get(name);
}

function send(ws, message) {
  if (ws.readyState === ws.OPEN) ws.send(JSON.stringify(message));
}

function snapshot(name) {
  const r = room(name);
  return { type: 'snapshot', room: name, state: { users: r.users, calls: r.calls } };
}

function publish(name) {
  const message = snapshot(name);
  for (const ws of room(name).watchers) send(ws, message);
}

function setStatus(r, playerIds, status) {
  for (const id of playerIds) if (r.users[id]) r.users[id].status = status;
}

function findCall(r, a) {
  const call = r.calls[a.callId];
  if (!call) throw new Error('unknown call: ' + a.callId);
  return call;
}

const actions = {
  register_user(r, playerId, a) {
    r.users[playerId] = {
      id: playerId, name: a.name, status: 'available', ip: a.ip, port: a.port,
      publicIp: a.publicIp, publicPort: a.publicPort, stunServer: a.stunServer, natType: a.natType,
    };
    return r.users[playerId];
  },
  call_user(r, playerId, a) {
    const caller = r.users[playerId];
    if (!caller) throw new Error('register before calling');
    const callee = r.users[a.calleeId] || Object.values(r.users).find((u) => u.name === a.calleeId);
    if (!callee) throw new Error('no such user: ' + a.calleeId);
    const callId = 'call-' + nextCall++;
    r.calls[callId] = {
      callerId: caller.id, callerName: caller.name, calleeId: callee.id, calleeName: callee.name,
      callerIp: caller.ip, callerPort: caller.port, callerPublicIp: caller.publicIp, callerPublicPort: caller.publicPort,
      status: 'ringing',
    };
    return { callId };
  },
  answer_call(r, playerId, a) {
    const call = findCall(r, a);
    if (call.status !== 'ringing') throw new Error('call is ' + call.status + ', not ringing');
    Object.assign(call, {
      calleeIp: a.calleeIp, calleePort: a.calleePort, calleePublicIp: a.calleePublicIp,
      calleePublicPort: a.calleePublicPort, status: 'connected',
    });
    setStatus(r, [call.callerId, call.calleeId], 'in_call');
    return { callId: a.callId };
  },
  reject_call(r, playerId, a) {
    findCall(r, a).status = 'rejected';
    return { callId: a.callId };
  },
  end_call(r, playerId, a) {
    const call = findCall(r, a);
    call.status = 'ended';
    setStatus(r, [call.callerId, call.calleeId], 'available');
    return { callId: a.callId };
  },
};

// Takes a closed connection's user out of every room and ends its ringing or connected calls.
function leave(playerId) {
  for (const [name, r] of rooms) {
    let changed = false;
    for (const [callId, call] of Object.entries(r.calls)) {
      if ((call.callerId === playerId || call.calleeId === playerId)
          && (call.status === 'ringing' || call.status === 'connected')) {
        actions.end_call(r, playerId, { callId });
        changed = true;
      }
    }
    if (r.users[playerId]) {
      delete r.users[playerId];
      changed = true;
    }
    if (changed) publish(name);
  }
}

const server = new WebSocketServer({ host: '127.0.0.1', port });

server.on('connection', (ws) => {
  const playerId = crypto.randomBytes(4).toString('hex');

  ws.on('message', (data) => {
    let message;
    try {
      message = JSON.parse(data.toString());
    } catch (e) {
      return;
    }
    if (message.type === 'hello') {
      send(ws, { type: 'welcome', playerId });
    } else if (message.type === 'watch') {
      const r = room(message.room);
      r.watchers.add(ws);
      send(ws, snapshot(message.room));
    } else if (message.type === 'action') {
      const r = room(message.room);
      const a = message.action || {};
      try {
        const handler = Object.prototype.hasOwnProperty.call(actions, a.type) ? actions[a.type] : null;
        if (!handler) throw new Error('unknown action: ' + a.type);
        const payload = handler(r, playerId, a);
        send(ws, { type: 'result', id: message.id, ok: true, payload });
        publish(message.room);
      } catch (e) {
        send(ws, { type: 'result', id: message.id, ok: false, error: e.message });
      }
    }
  });

  ws.on('close', () => {
    for (const r of rooms.values()) r.watchers.delete(ws);
    leave(playerId);
  });
});

server.on('listening', () => console.log('voicehub stand-in listening on ws://127.0.0.1:' + port + '/'));
