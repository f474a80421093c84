// Supplies Element/Document/DocumentFragment.prototype.replaceChildren where the WebView lacks it.
(function () {
    function replaceChildren() {
        var doc = this.ownerDocument || this;
        var fragment = doc.createDocumentFragment();
        var nodes = Array.prototype.map.call(arguments, function (node) {
            return node && node.nodeType ? node : doc.createTextNode(String(node));
        });
        // Checked before anything moves, as the native method does: a node can't go inside itself
        nodes.forEach(function (node) {
            if (node.contains(this)) {
                throw new DOMException('The new child contains the parent.', 'HierarchyRequestError');
            }
        }, this);
        nodes.forEach(function (node) {
            fragment.appendChild(node);
        });
        while (this.lastChild) {
            this.removeChild(this.lastChild);
        }
        this.appendChild(fragment);
    }

    [window.Element, window.Document, window.DocumentFragment].forEach(function (type) {
        if (type && type.prototype && !type.prototype.replaceChildren) {
            Object.defineProperty(type.prototype, 'replaceChildren', {
                value: replaceChildren, writable: true, configurable: true
            });
        }
    });
})();
