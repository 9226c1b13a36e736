// Script of the static full-screen ad (ShowFullScreenStatic): the page wraps the ad's markup in
// #endCardImg. #skipAdButton counts down 5 seconds (while the SDK keeps countdownPaused false), then
// the activity shows its close button and lets the back key close the ad.
var countdownPaused = false;
(function () {
    var remaining = 5;
    var label = document.getElementById("skipAdButton");
    if (label) label.textContent = remaining;
    var timer = setInterval(function () {
        if (countdownPaused) return;
        remaining -= 1;
        if (label) label.textContent = remaining > 0 ? remaining : "";
        if (remaining <= 0) {
            clearInterval(timer);
            android.enableCloseActivity();
            android.enableBackPress();
        }
    }, 1000);
})();
