// Minimal MRAID for the SDK's banners and players. The ad calls window.mraid; the SDK
// (mraid.MraidBridge) calls window.mraidbridge.<event>({key: "value"}).
(function () {
    var state = "loading";
    var viewable = false;
    var listeners = {};

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }

    window.mraid = {
        getVersion: function () { return "3.0"; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        getPlacementType: function () { return "inline"; },
        supports: function () { return false; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        // The SDK's web view client opens the URL in the browser.
        open: function (url) { window.location.href = url; },
        close: function () {},
        expand: function () {},
        useCustomClose: function () {}
    };

    window.mraidbridge = {
        fireMraidReadyEvent: function () { fire("ready", []); },
        fireMraidStateChangeEvent: function (params) {
            state = String(params.newAdState).toLowerCase();
            fire("stateChange", [state]);
        },
        fireMraidViewabilityChangeEvent: function (params) {
            viewable = params.isVisibleState === "true";
            fire("viewableChange", [viewable]);
        },
        // The SDK has opened a click URL in the browser.
        open: function () {}
    };
})();
