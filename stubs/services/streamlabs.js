// Stand-in for Streamlabs' socket API (not part of the mod): the socket.io server
// sockets.streamlabs.com, which takes the socket API token from the handshake query and pushes
// alerts as "event". Donations are typed; connections are printed.
'use strict';

module.exports = svc => {
    const s = svc.socketIo(), log = text => svc.print('streamlabs', text);
    s.io.use((socket, next) => {
        if (socket.handshake.query.token) return next();
        log('refused: no token in the handshake query');
        next(new Error('Invalid token'));
    });
    s.io.on('connection', socket => {
        log(`connected token=${socket.handshake.query.token}`);
        socket.on('disconnect', reason => log(`disconnected (${reason})`));
    });
    return {
        hosts: ['sockets.streamlabs.com'], http: s.http, upgrade: s.upgrade,
        commands: {
            streamlabs: {
                args: '<name> <amount> <currency> <message…>',
                run(rest) {
                    const d = svc.donation(rest);
                    if (!d) return false;
                    s.io.emit('event', { type: 'donation', for: 'streamlabs', event_id: svc.random(32, '0123456789abcdef'),
                        message: [{ ...d, id: Date.now(), from: d.name, formatted_amount: `${Number(d.amount).toFixed(2)} ${d.currency}`,
                            _id: svc.random(32, '0123456789abcdef') }] });
                    log(`donation ${d.name} ${d.amount} ${d.currency}: ${d.message} (delivered to ${s.io.of('/').sockets.size})`);
                },
            },
        },
    };
};
