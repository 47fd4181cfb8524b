// Stand-in for StreamElements' realtime API (not part of the mod): the socket.io server
// realtime.streamelements.com. A socket sends "authenticate" {method: "jwt", token} and gets
// "authenticated" for the JWT the services were started with (STANDIN_SE_JWT or the typed
// streamelements-jwt), else "unauthorized" and is dropped; tips go to authenticated sockets as
// "event". Tips are typed; connections and authentications are printed.
'use strict';

module.exports = svc => {
    const s = svc.socketIo(), log = text => svc.print('streamelements', text);
    const channelId = svc.random(24, '0123456789abcdef');
    let jwt = process.env.STANDIN_SE_JWT || '';
    s.io.on('connection', socket => {
        log('connected');
        socket.on('authenticate', auth => {
            if (jwt && auth?.method === 'jwt' && auth.token === jwt) {
                socket.join('authenticated');
                log('authenticated');
                socket.emit('authenticated', { clientId: socket.id, channelId, project: 'realtime' });
            } else {
                log(`unauthorized (${!jwt ? 'no JWT set' : auth?.method !== 'jwt' ? `method ${auth?.method}` : 'wrong JWT'})`);
                socket.emit('unauthorized', { message: 'invalid token' });
                socket.disconnect(true);
            }
        });
        socket.on('disconnect', reason => log(`disconnected (${reason})`));
    });
    return {
        hosts: ['realtime.streamelements.com'], http: s.http, upgrade: s.upgrade,
        commands: {
            'streamelements-jwt': {
                args: '<jwt>',
                run(rest) { if (!rest) return false; jwt = rest; log('JWT set'); },
            },
            streamelements: {
                args: '<name> <amount> <currency> <message…>',
                run(rest) {
                    const d = svc.donation(rest);
                    if (!d) return false;
                    const data = { tipId: svc.random(24, '0123456789abcdef'), username: d.name, amount: Number(d.amount),
                        currency: d.currency, message: d.message };
                    s.io.to('authenticated').emit('event', { listener: 'tip-latest', event: { name: d.name, amount: data.amount, message: d.message, data } });
                    log(`tip ${d.name} ${d.amount} ${d.currency}: ${d.message} (delivered to ${s.io.sockets.adapter.rooms.get('authenticated')?.size || 0})`);
                },
            },
        },
    };
};
