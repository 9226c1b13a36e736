// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.crackletech): only the members this project calls; measures nothing.
package com.iab.omid.library.crackletech;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Puts a script element holding the given JavaScript into HTML: after the head tag, else after the html tag, else at the start. */
public final class ScriptInjector {
    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private ScriptInjector() {}

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || html == null) {
            throw new IllegalArgumentException("script content and HTML must not be null");
        }
        String script = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        int at = endOf(HEAD, html);
        if (at < 0) {
            at = endOf(HTML, html);
        }
        if (at < 0) {
            at = 0;
        }
        return html.substring(0, at) + script + html.substring(at);
    }

    private static int endOf(Pattern tag, String html) {
        Matcher m = tag.matcher(html);
        return m.find() ? m.end() : -1;
    }
}
