// Reports the user ID and password typed into the sign-on form to the app (appLogon) when it is submitted.
(function () {
    var form = document.getElementById('signonform') || document.getElementById('signOnForm');
    if (!form) {
        return;
    }

    // One shared listener: adding it again on a later evaluation is a no-op
    window.mhealthStoreCredentials = window.mhealthStoreCredentials || function (event) {
        var userid = '', password = '';
        Array.prototype.forEach.call(event.currentTarget.getElementsByTagName('input'), function (input) {
            var id = (input.id || '').toLowerCase();
            if (id.indexOf('userid') !== -1) {
                userid = input.value;
            } else if (id.indexOf('password') !== -1) {
                password = input.value;
            }
        });
        if (window.appLogon) {
            appLogon.saveCredentialsJSI(userid, password, location.hostname);
        }
    };

    form.addEventListener('submit', window.mhealthStoreCredentials);
})();
