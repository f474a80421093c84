// Reads the app's toolbar settings from the page's <title> attributes and reports changes to MHealth.
(function () {
    if (window.TitleHandler) {
        return;
    }

    var NAMES = ['data-type', 'data-back', 'data-menu', 'data-android'];

    // {"data-type", "data-back", "data-menu", "data-android"}, null for an absent attribute; null without a <title>
    function getTitleAttributes() {
        var title = document.querySelector('title');
        if (!title) {
            return null;
        }
        var attributes = {};
        NAMES.forEach(function (name) {
            attributes[name] = title.hasAttribute(name) ? title.getAttribute(name) : null;
        });
        return attributes;
    }

    var lastJSON = JSON.stringify(getTitleAttributes());

    function reportChange() {
        var attributes = getTitleAttributes();
        var json = JSON.stringify(attributes);
        if (json !== lastJSON) {
            lastJSON = json;
            if (attributes && window.MHealth) {
                MHealth.updateTitleAttributes(json);
            }
        }
    }

    window.TitleHandler = { getTitleAttributes: getTitleAttributes };

    if (window.MutationObserver) {
        new MutationObserver(reportChange).observe(document, {
            subtree: true, childList: true, attributes: true, attributeFilter: NAMES
        });
    }
})();
