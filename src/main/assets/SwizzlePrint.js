// Sends window.print to the app (MHealth.print()) and a frame's print to MHealth.print(the frame's HTML).
(function () {
    window.print = function () {
        MHealth.print();
    };

    function swizzleFrame(frameWindow) {
        try {
            if (frameWindow && frameWindow !== window && !frameWindow.print.mhealth) {
                var print = function () {
                    MHealth.print(frameWindow.document.documentElement.outerHTML);
                };
                print.mhealth = true;
                frameWindow.print = print;
            }
        } catch (e) {
            // a frame from another origin can't be reached
        }
    }

    for (var i = 0; i < window.frames.length; i++) {
        swizzleFrame(window.frames[i]);
    }

    // Frames made later (and frames that navigate) are reached through contentWindow
    var proto = window.HTMLIFrameElement && HTMLIFrameElement.prototype;
    var descriptor = proto && Object.getOwnPropertyDescriptor(proto, 'contentWindow');
    if (descriptor && descriptor.get && !descriptor.get.mhealth) {
        var get = function () {
            var frameWindow = descriptor.get.call(this);
            swizzleFrame(frameWindow);
            return frameWindow;
        };
        get.mhealth = true;
        Object.defineProperty(proto, 'contentWindow', {
            get: get, enumerable: descriptor.enumerable, configurable: true
        });
    }
})();
