package br.com.telsavia.louvorcifrado;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects the song and artist metadata exposed by the installed Cifra Club app.
 *
 * It reads metadata from the visible accessibility tree and queues normalized
 * source URLs for import.
 */
public class CifraClubAccessibilityService extends AccessibilityService {
    private static final String TAG = "CifraClubAutoImport";
    private static final String CIFRA_CLUB_PACKAGE = "com.studiosol.cifraclub";
    private static final long INSPECTION_DELAY_MS = 900L;
    private static final int MAX_NODES = 700;
    private static final int MAX_VALUES = 160;

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)(?:https?://)?(?:www\\.)?cifraclub\\.com\\.br/[\\p{L}\\p{N}%_~!$&'()*+,;=:@./?-]+"
    );

    private static final Pattern TITLE_LABEL = Pattern.compile(
            "(?iu)^(?:m\u00fasica|musica|t\u00edtulo|titulo)\\s*[:\\-\u2013\u2014]\\s*(.+)$"
    );
    private static final Pattern ARTIST_LABEL = Pattern.compile(
            "(?iu)^(?:artista|cantor(?:a)?|banda)\\s*[:\\-\u2013\u2014]\\s*(.+)$"
    );

    private static final Set<String> RESERVED_PATHS = new HashSet<>(Arrays.asList(
            "academy", "app", "assine", "blog", "buscar", "forum", "login", "listas",
            "mais-acessadas", "noticias", "premium", "pro", "suporte", "videos"
    ));

    private static final Set<String> GENERIC_LABELS = new HashSet<>(Arrays.asList(
            "acordes", "adicionar", "afinacao", "afina\u00e7\u00e3o", "artista", "banda", "buscar",
            "cantor", "cantora", "cifra", "compartilhar", "favoritar", "mais op\u00e7\u00f5es",
            "menu", "m\u00fasica", "musica", "rolagem autom\u00e1tica", "simplificar", "t\u00edtulo",
            "titulo", "tom"
    ));

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable inspectWindow = () -> {
        // The flag is cleared before inspecting, so events that arrive during or after this pass
        // can schedule the next one.
        inspectionScheduled = false;
        inspectCurrentWindow();
    };
    private boolean inspectionScheduled;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence packageName = event == null ? null : event.getPackageName();
        // Only one inspection is pending at a time, so a burst of Cifra Club events during the 900
        // ms delay leads to a single read of the settled screen. Events from other packages never
        // schedule one.
        if (packageName == null || !CIFRA_CLUB_PACKAGE.contentEquals(packageName) || inspectionScheduled) {
            return;
        }

        inspectionScheduled = true;
        handler.postDelayed(inspectWindow, INSPECTION_DELAY_MS);
    }

    @Override
    public void onInterrupt() {
        handler.removeCallbacks(inspectWindow);
        // Without resetting the flag, no later event could schedule an inspection again.
        inspectionScheduled = false;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(inspectWindow);
        inspectionScheduled = false;
        super.onDestroy();
    }

    private void inspectCurrentWindow() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }

        // By the time the delayed inspection runs, the active window may belong to another app, so
        // the package is checked again.
        CharSequence rootPackage = root.getPackageName();
        if (rootPackage == null || !CIFRA_CLUB_PACKAGE.contentEquals(rootPackage)) {
            recycleNode(root);
            return;
        }

        // From here on, root must not be used: collectSnapshot recycles it along with every node
        // it visits.
        Snapshot snapshot = collectSnapshot(root);

        if (!snapshot.songScreen) {
            Log.d(TAG, "Tela do Cifra Club sem controles de cifra; detec\u00e7\u00e3o ignorada.");
            return;
        }

        String title = snapshot.title;
        String artist = snapshot.artist;
        if (title == null || artist == null) {
            Log.d(TAG, "Tela de cifra sem t\u00edtulo e artista identific\u00e1veis; detec\u00e7\u00e3o ignorada.");
            return;
        }

        String sourceUrl = findSourceUrl(snapshot.values, title, artist);
        if (sourceUrl == null) {
            sourceUrl = buildLikelySourceUrl(title, artist);
        }

        if (sourceUrl == null) {
            Log.d(TAG, "Tela alterada, mas nenhuma cifra identific\u00e1vel foi exposta pela acessibilidade.");
            return;
        }

        if (CifraClubAutoImportStore.enqueue(sourceUrl, title, artist)) {
            Log.i(TAG, "Cifra detectada e enfileirada: " + sourceUrl);
            // The broadcast is limited to this app's own package.
            sendBroadcast(new Intent(MainActivity.DETECTION_ACTION)
                    .setPackage(getPackageName()));
        }
    }

    private Snapshot collectSnapshot(AccessibilityNodeInfo root) {
        Snapshot snapshot = new Snapshot();
        ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);
        int visited = 0;

        // This is a breadth-first walk capped at 700 nodes and 160 collected values, which bounds
        // the work done on the main thread. One node can add several values, so the set may end
        // slightly above 160.
        while (!queue.isEmpty() && visited < MAX_NODES && snapshot.values.size() < MAX_VALUES) {
            AccessibilityNodeInfo node = queue.removeFirst();
            visited += 1;

            try {
                String resourceId = clean(node.getViewIdResourceName());
                List<String> nodeValues = new ArrayList<>();

                addValue(snapshot.values, nodeValues, node.getText());
                addValue(snapshot.values, nodeValues, node.getContentDescription());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    addValue(snapshot.values, nodeValues, node.getHintText());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    addValue(snapshot.values, nodeValues, node.getTooltipText());
                    addValue(snapshot.values, nodeValues, node.getPaneTitle());
                    if (node.isHeading()) {
                        // The heading is chosen from the values gathered for this node so far:
                        // text, content description, hint, tooltip and pane title.
                        String heading = firstUseful(nodeValues);
                        if (heading != null) {
                            snapshot.headings.add(heading);
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    addValue(snapshot.values, nodeValues, node.getStateDescription());
                }
                addExtras(snapshot.values, node.getExtras());

                String value = firstUseful(nodeValues);
                if (value != null) {
                    snapshot.captureLabeledValue(value);
                    snapshot.captureViewIdValue(resourceId, value);
                }

                for (int index = 0; index < node.getChildCount(); index += 1) {
                    AccessibilityNodeInfo child = node.getChild(index);
                    if (child != null) {
                        queue.addLast(child);
                    }
                }
            } finally {
                // The finally block makes sure each dequeued node is recycled even if reading it
                // throws.
                recycleNode(node);
            }
        }

        // When a cap stops the walk, nodes still waiting in the queue must be recycled here as
        // well.
        while (!queue.isEmpty()) {
            recycleNode(queue.removeFirst());
        }
        snapshot.finish();
        return snapshot;
    }

    private static void addValue(Set<String> values, List<String> nodeValues, CharSequence value) {
        String cleaned = clean(value);
        // Values over 500 characters are dropped.
        if (cleaned == null || cleaned.length() > 500) {
            return;
        }

        values.add(cleaned);
        nodeValues.add(cleaned);
    }

    private static void addExtras(Set<String> values, Bundle extras) {
        if (extras == null || extras.isEmpty()) {
            return;
        }

        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value == null) {
                continue;
            }

            String cleaned = clean(value.toString());
            // Extras may be up to 1000 characters. They feed only the URL search and never become
            // title or artist candidates.
            if (cleaned != null && cleaned.length() <= 1000) {
                values.add(cleaned);
            }
        }
    }

    private static String firstUseful(List<String> values) {
        for (String value : values) {
            if (isUsefulMetadata(value)) {
                return value;
            }
        }
        return null;
    }

    private static String findSourceUrl(Set<String> values, String title, String artist) {
        Set<String> candidates = new LinkedHashSet<>();
        for (String value : values) {
            // JSON-escaped slashes ("\/") are restored so URLs inside serialized extras still
            // match.
            Matcher matcher = URL_PATTERN.matcher(value.replace("\\/", "/"));
            while (matcher.find()) {
                String url = canonicalizeSourceUrl(matcher.group());
                if (url != null) {
                    candidates.add(url);
                }
            }
        }

        if (title == null || artist == null) {
            return candidates.size() == 1 ? candidates.iterator().next() : null;
        }

        String expected = buildLikelySourceUrl(title, artist);
        if (expected == null) {
            return null;
        }

        // Both URLs have at least two path segments: the built one always does, and canonicalized
        // candidates are rejected with fewer.
        List<String> expectedSegments = Uri.parse(expected).getPathSegments();
        String expectedArtist = expectedSegments.get(0);
        String expectedTitle = expectedSegments.get(1);
        String exactOrVariant = null;

        for (String candidate : candidates) {
            List<String> segments = Uri.parse(candidate).getPathSegments();
            boolean sameArtist = expectedArtist.equals(segments.get(0));
            // The title segment may match exactly or carry a suffix after a hyphen. For example,
            // an expected "hino" accepts "hino" and "hino-2".
            boolean sameTitle = segments.get(1).equals(expectedTitle) || segments.get(1).startsWith(expectedTitle + "-");
            if (!sameArtist || !sameTitle) {
                continue;
            }

            // More than one match is ambiguous, so null is returned and the caller falls back to
            // the URL built from title and artist.
            if (exactOrVariant != null) {
                return null;
            }
            exactOrVariant = candidate;
        }

        return exactOrVariant;
    }

    private static String canonicalizeSourceUrl(String url) {
        String candidate = url;
        // Trailing punctuation picked up by the pattern is stripped. For example, ".../a/b/)."
        // becomes ".../a/b/".
        while (!candidate.isEmpty() && ".,);]}>\"'".indexOf(candidate.charAt(candidate.length() - 1)) >= 0) {
            candidate = candidate.substring(0, candidate.length() - 1);
        }

        String lower = candidate.toLowerCase(Locale.ROOT);
        // Matches without a scheme get https, so Uri.parse sees a host instead of a relative path.
        String absolute = lower.startsWith("http://") || lower.startsWith("https://")
                ? candidate
                : "https://" + candidate;

        Uri uri = Uri.parse(absolute);
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        // Accepted URLs are limited to the Cifra Club host, need at least two path segments, and
        // must not start with a reserved site section.
        if (host == null || !(host.equalsIgnoreCase("cifraclub.com.br") || host.equalsIgnoreCase("www.cifraclub.com.br")) || segments.size() < 2 || RESERVED_PATHS.contains(segments.get(0).toLowerCase(Locale.ROOT))) {
            return null;
        }

        // The canonical form is https, the www host, the first two segments and a trailing slash.
        // Query and extra segments are dropped, so this string matches buildLikelySourceUrl and
        // duplicate links compare equal in the store.
        return new Uri.Builder()
                .scheme("https")
                .authority("www.cifraclub.com.br")
            .appendPath(segments.get(0))
            .appendPath(segments.get(1))
            .appendPath("")
                .build()
                .toString();
    }

    private static String buildLikelySourceUrl(String title, String artist) {
        String titlePart = slug(title);
        String artistPart = slug(artist);
        // A slug is empty when the text has no letters or digits, for example "!!!".
        if (titlePart.isEmpty() || artistPart.isEmpty()) {
            return null;
        }

        return "https://www.cifraclub.com.br/" + artistPart + "/" + titlePart + "/";
    }

    private static String slug(String value) {
        // Accents are removed, so "Canção & Louvor" becomes "cancao-e-louvor".
        String plain = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        plain = plain.replace("&", " e ");

        plain = plain.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        // Slugs are capped at 120 characters, and a hyphen left at the cut is trimmed.
        if (plain.length() > 120) {
            plain = plain.substring(0, 120).replaceAll("-+$", "");
        }
        return plain;
    }

    private static String clean(CharSequence value) {
        if (value == null) {
            return null;
        }

        // Non-breaking spaces are converted first because Java's \s does not match them by
        // default.
        String cleaned = value.toString().replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
        return cleaned.isEmpty() ? null : cleaned;
    }

    private static void recycleNode(AccessibilityNodeInfo node) {
        // From API 33, recycle() is deprecated and does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            node.recycle();
        }
    }

    private static boolean isUsefulMetadata(String value) {
        // Text containing a URL is never treated as title or artist.
        if (value.length() < 2 || value.length() > 140 || URL_PATTERN.matcher(value).find()) {
            return false;
        }

        String lower = value.toLowerCase(Locale.ROOT);
        if (GENERIC_LABELS.contains(lower)) {
            return false;
        }

        // Chord tokens such as "Am7", "G#" or "Dsus4" are rejected so they are not mistaken for a
        // title or artist.
        return !lower.matches("^[a-g](?:#|b)?(?:m|maj|min|sus|dim|aug|add)?[0-9/()#b+-]*$");
    }

    private static final class Snapshot {
        final Set<String> values = new LinkedHashSet<>();
        final List<String> headings = new ArrayList<>();
        final Set<String> titleCandidates = new LinkedHashSet<>();
        final Set<String> artistCandidates = new LinkedHashSet<>();
        boolean songScreen;
        String title;
        String artist;

        void captureLabeledValue(String value) {
            Matcher titleMatcher = TITLE_LABEL.matcher(value);
            if (titleMatcher.matches()) {
                titleCandidates.add(titleMatcher.group(1).trim());
            }

            Matcher artistMatcher = ARTIST_LABEL.matcher(value);
            if (artistMatcher.matches()) {
                artistCandidates.add(artistMatcher.group(1).trim());
            }
        }

        void captureViewIdValue(String resourceId, String value) {
            if (resourceId == null) {
                return;
            }

            String lower = resourceId.toLowerCase(Locale.ROOT);
            // Artist ids are checked first, so an id containing both "artist" and "song_title"
            // counts as an artist.
            if (lower.contains("artist") || lower.contains("band_name") || lower.contains("singer")) {
                artistCandidates.add(value);
            } else if (lower.contains("song_title") || lower.contains("music_title") || lower.contains("song_name") || lower.contains("music_name")) {
                titleCandidates.add(value);
            }
        }

        void finish() {
            songScreen = looksLikeSongScreen();
            title = firstCandidate(titleCandidates);
            artist = firstCandidate(artistCandidates);

            // Label and view-id candidates take priority. Headings are used only on a song screen:
            // the first heading as title, the second as artist.
            if ((title == null || artist == null) && songScreen && headings.size() >= 2) {
                if (title == null && isUsefulMetadata(headings.get(0))) {
                    title = headings.get(0);
                }
                if (artist == null && isUsefulMetadata(headings.get(1))) {
                    artist = headings.get(1);
                }
            }
        }

        private boolean looksLikeSongScreen() {
            // A screen counts as a song screen only if some value mentions the key, capo, tuning,
            // auto-scroll or chord-display controls.
            for (String value : values) {
                String lower = value.toLowerCase(Locale.ROOT);
                if (lower.equals("tom")
                        || lower.startsWith("tom:")
                        || lower.startsWith("tom ")
                        || lower.contains("alterar tom")
                        || lower.contains("capotraste")
                        || lower.contains("afina\u00e7\u00e3o")
                        || lower.contains("rolagem autom\u00e1tica")
                        || lower.contains("simplificar cifra")
                        || lower.contains("exibir acordes")) {
                    return true;
                }
            }
            return false;
        }

        private static String firstCandidate(Set<String> candidates) {
            for (String candidate : candidates) {
                if (isUsefulMetadata(candidate)) {
                    return candidate;
                }
            }
            return null;
        }
    }
}
