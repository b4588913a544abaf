// The plainest page: sends any MapAndroid method with a JSON payload and shows every answer and
// push from the native side.
(function () {
  var log = document.getElementById('log');
  var nextId = 1;
  function show(kind, value) {
    log.textContent = kind + ' ' + JSON.stringify(value) + '\n' + log.textContent;
  }
  window.MapHost = {
    resolve: function (answer) { show('resolve', answer); },
    location: function (fix) { show('location', fix); },
    locationStatus: function (code) { show('locationStatus', code); },
    heading: function (degrees) { show('heading', degrees); },
    updateProgress: function (percent) { show('updateProgress', percent); },
    back: function () { return false; },
    resumed: function () { show('resumed', true); }
  };
  window.addEventListener('nativeinsets', function () { show('insets', true); });
  document.getElementById('send').addEventListener('submit', function (event) {
    event.preventDefault();
    var id = 'r' + nextId++;
    var method = document.getElementById('method').value;
    show('request', { id: id, method: method });
    MapAndroid.request(id, method, document.getElementById('payload').value);
  });
})();
