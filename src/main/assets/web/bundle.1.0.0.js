// Placeholder web app: talks to the native side through window.postMessage, which the app
// replaces with appBridge.onReceiveWebViewMsg, and receives native messages as "message" events.
(function () {
  function whenBridgeReady(fn) {
    if (window.appBridge && String(window.postMessage).indexOf('appBridge') >= 0) {
      fn();
    } else {
      setTimeout(function () { whenBridgeReady(fn); }, 100);
    }
  }

  function send(msg) {
    window.postMessage(JSON.stringify(msg));
  }

  window.addEventListener('message', function (event) {
    var msg;
    try {
      msg = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    if (msg && msg.action === 'ping') {
      send({ action: 'pong' });
    }
  });

  window.addEventListener('load', function () {
    whenBridgeReady(function () {
      send({ action: 'web_rendered' });
    });
  });
})();
