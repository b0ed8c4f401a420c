/*
 * Builds and browses a media library kept in a database. onCreate either forwards a VIEW intent
 * straight to the player, or sets up the views and calls buildMenu, show(root) and scan in that
 * order. scan walks external storage on a background thread, probes each media file not yet stored
 * through the native probeMedia, and deletes stored entries the walk no longer reaches. It then
 * re-enables the rows and redraws the current folder on the UI thread. show rebuilds rows and a
 * new adapter from the stored media on every call; onActivityResult uses rows and playing to step
 * to the neighbouring media when the player returns next or previous.
 */
package com.garsalor.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The library screen: scans the storage for media, stores what the codec library finds in them,
 * and lists the folder shown, filtered by the search field; a tapped media plays in PlayerActivity,
 * a long press offers play, info and ignore, and the menu lists the ignored entries and settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the player; onActivityResult ignores results that do not carry it.
     */
    private static final int PLAY_REQUEST = 1;
    /**
     * One day in milliseconds; show multiplies the NEW_TAG_PERIOD days by it, so the default "1"
     * gives 86,400,000 ms.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * The usual video extensions, then the player's audio list.
     */
    List<String> mediaExtensions = Arrays.asList("MP4", "M4V", "MKV", "AVI", "MOV", "WEBM", "3GP", "FLV", "WMV", "MPG", "MPEG", "TS",
            "AC3", "AAC", "FLAC", "M4A", "MP3", "MP2", "WAV", "WMA");

    DatabaseHandler db;
    SharedPreferences preferences;
    /**
     * Storage root: scan always walks from here, and back navigation finishes the activity once it
     * is reached.
     */
    File root;
    /**
     * Folder last passed to show; the search watcher, the end of a scan and the back key all
     * redraw from or climb out of it.
     */
    File current;
    /**
     * Previews directory path with a trailing separator, so probe can append the file name
     * directly.
     */
    String previews;
    RecyclerView rList;
    EditText eSearch;
    ExpandableListView lMenu;
    /**
     * Replaced on every show call; scan calls it before anything else, so show(root) must run
     * before the first scan.
     */
    ListAdapter adapter;
    /**
     * Exactly the rows the adapter lists; click, long-press, ignore and next/previous positions
     * all index into it, so they are valid only until the next show.
     */
    List<FileElement> rows = new ArrayList<FileElement>();
    /**
     * The ignore list as buildMenu last read it.
     */
    List<FileElement> ignoredList;
    /**
     * Position in rows of the media last started, for next and previous.
     */
    int playing = -1;

    static {
        // The static block runs once when the class loads, so the libraries are in place before
        // any instance can call probeMedia.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("codec");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Media handed in by another app goes straight to the player; http(s) is played online.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && data != null) {
            startActivity(new Intent(this, PlayerActivity.class).putExtra("IMPORTED_FILE", data.toString())
                    .putExtra("MEDIA_TITLE", data.getLastPathSegment())
                    .putExtra("MEDIA_ISONLINE", data.getScheme().startsWith("http")));
            // The library is not set up for this instance; finish and return hand the screen over
            // to the player alone.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        db = new DatabaseHandler(this);
        File previewDir = new File(getFilesDir(), "previews");
        previewDir.mkdirs();
        // The trailing separator lets probe build the preview path as previews + name + ".jpg".
        previews = previewDir.getPath() + File.separator;
        root = Environment.getExternalStorageDirectory();
        rList = (RecyclerView) findViewById(R.id.rList);
        rList.setLayoutManager(new LinearLayoutManager(this));
        eSearch = (EditText) findViewById(R.id.eSearch);
        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit lists the current folder again, filtered by the new text.
                show(current);
            }
        });
        lMenu = (ExpandableListView) findViewById(R.id.lMenu);
        lMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int group, long id) {
                // Group 1 is the settings header from buildMenu; returning true opens settings
                // instead of expanding it, while group 0 returns false and expands or collapses as
                // usual.
                if (group == 1) {
                    startActivity(new Intent(MainActivity.this, Settings.class));
                    return true;
                }
                return false;
            }
        });
        // Tapping an ignored entry takes it back into the library.
        lMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                // Only group 0 has children, and buildMenu adds their names in ignoredList order,
                // so the child index addresses the same entry.
                FileElement fe = ignoredList.get(child);
                db.removeIgnoredMedia(fe.getName(), fe.getParentFolder());
                buildMenu();
                // The rebuilt menu keeps ignoredList aligned with the shown names, and the rescan
                // probes the restored entry again so it comes back into the list.
                scan();
                return true;
            }
        });
        buildMenu();
        show(root);
        scan();
    }

    /**
     * Walks the storage off the UI thread with the rows disabled, then shows the folder again.
     */
    void scan() {
        // Rows stay disabled until the walk ends; show copies this state into each new adapter, so
        // a redraw during the scan keeps them disabled.
        adapter.setAllItemsEnabled(false);
        final boolean hidden = preferences.getBoolean("HANDLE_HIDDEN_FILES", false);
        final boolean noMedia = preferences.getBoolean("IGNORE_NOMEDIA", false);
        // The settings and ignore keys are read here on the UI thread and handed to the walker as
        // finals. Each key is parent + separator + name, which matches File.getPath of that entry,
        // e.g. "/s" and "c.mp3" give "/s/c.mp3". With USE_IGNORE_LIST off the set stays empty and
        // nothing is skipped.
        final Set<String> ignored = new HashSet<String>();
        if (preferences.getBoolean("USE_IGNORE_LIST", true)) {
            for (FileElement fe : ignoredList) {
                ignored.add(fe.getParentFolder() + File.separator + fe.getName());
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds every media path the walk reaches, stored or new, so the pruning below
                // keeps media that are already known.
                Set<String> found = new HashSet<String>();
                walk(root, hidden, noMedia, ignored, found);
                // Stored media that the walk did not find (gone, or now left out) leave the library.
                List<FileElement> stored = db.getMediasAll(previews);
                if (stored != null) {
                    for (FileElement fe : stored) {
                        if (!found.contains(fe.getParentFolder() + File.separator + fe.getName())) {
                            db.removeMedia(fe.getName(), fe.getParentFolder());
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Enabled before show so the new adapter copies the enabled state.
                        adapter.setAllItemsEnabled(true);
                        show(current);
                    }
                });
            }
        }).start();
    }

    private void walk(File dir, boolean hidden, boolean noMedia, Set<String> ignored, Set<String> found) {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable folder, which ends that branch. A .nomedia file
        // cuts off the folder and everything below it unless IGNORE_NOMEDIA is set, and this holds
        // for the root too.
        if (files == null || (!noMedia && new File(dir, ".nomedia").exists())) {
            return;
        }
        for (File f : files) {
            // The check comes before isDirectory, so an ignored or hidden folder skips its whole
            // subtree, not just the entry itself.
            if ((f.isHidden() && !hidden) || ignored.contains(f.getPath())) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, hidden, noMedia, ignored, found);
            } else if (isMedia(f.getName())) {
                found.add(f.getPath());
                // Only files missing from the database are probed, so a rescan costs little for
                // media it already knows.
                if (!db.containsMedia(f.getName(), f.getParent())) {
                    probe(f);
                }
            }
        }
    }

    private boolean isMedia(String name) {
        // Compares the text after the last dot, upper-cased. With no dot, lastIndexOf is -1 and
        // the whole name is compared, so a file named "mp3" counts as media; a name ending in a
        // dot compares "" and does not.
        return mediaExtensions.contains(name.substring(name.lastIndexOf('.') + 1).toUpperCase());
    }

    /**
     * Stores what the codec library finds in f, with its preview named after its path.
     */
    private void probe(File f) {
        // The preview file is named by the hex of the path's hashCode, e.g. a hash of 255 gives
        // "ff.jpg".
        String preview = Integer.toHexString(f.getPath().hashCode());
        String[] dumps = new String[2];
        // probeMedia writes the preview, fills both dump strings and returns the ints. On null
        // nothing is stored, so the file is probed again on the next scan.
        int[] info = probeMedia(f.getPath(), previews + preview + ".jpg", dumps);
        if (info != null) {
            // Also stores now as the added date, the byte length and the preview name; info[5]
            // goes before info[4] in this call.
            db.insertMedia(f.getPath(), f.getName(), f.getParent(), info[0], info[1], info[2], info[3], dumps[0], dumps[1],
                    info[5], info[4], System.currentTimeMillis(), f.length(), preview);
        }
    }

    /**
     * Lists folder: its subfolders that hold media, with their count and new flag, then its media.
     */
    void show(File folder) {
        // Set first so that later redraws reuse this folder.
        current = folder;
        // The setting is a string of whole days; text that is not an integer makes parseInt throw.
        long tagNew = Integer.parseInt(preferences.getString("NEW_TAG_PERIOD", "1")) * DAY_MILLIS;
        String path = folder.getPath();
        // The TreeMap orders folders by case-sensitive name, and the medias are later sorted
        // ignoring case; folders always come first.
        Map<String, FileElement> folders = new TreeMap<String, FileElement>();
        List<FileElement> medias = new ArrayList<FileElement>();
        // Folders are derived from the stored media paths, so a subfolder appears only when some
        // stored media lies somewhere below it.
        List<FileElement> stored = db.getMediasAll(previews);
        for (FileElement fe : stored == null ? new ArrayList<FileElement>() : stored) {
            // -1 means the media was never played; play and the new flag below both test for that
            // value.
            fe.setLastAccessDate(db.getMediaSavedTime(fe.getName(), fe.getParentFolder()));
            String parent = fe.getParentFolder();
            if (parent.equals(path)) {
                medias.add(fe);
            } else if (parent.startsWith(path + File.separator)) {
                // Takes the first segment below the shown folder: path "/s" and parent
                // "/s/Movies/Kids" give "Movies". split treats the separator as a regex.
                String name = parent.substring(path.length() + 1).split(File.separator)[0];
                FileElement sub = folders.get(name);
                if (sub == null) {
                    sub = new FileElement(name, path, true, "");
                    folders.put(name, sub);
                }
                // Math.max treats a negative starting count as 0; media at any depth below add to
                // the count.
                sub.setMediaCount(Math.max(sub.getMediaCount(), 0) + 1);
                // The folder is flagged new if any media below it is unplayed and was added within
                // the period.
                if (fe.getLastAccessDate() == -1L && fe.getAddedDate() + tagNew >= System.currentTimeMillis()) {
                    sub.setFolderHasAtLeastOneNewFile(true);
                }
            }
        }
        Collections.sort(medias, new Comparator<FileElement>() {
            @Override
            public int compare(FileElement a, FileElement b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        List<FileElement> all = new ArrayList<FileElement>(folders.values());
        all.addAll(medias);
        String query = eSearch.getText().toString();
        rows = new ArrayList<FileElement>();
        for (FileElement fe : all) {
            // Case-insensitive substring match on names, for folders and media alike; an empty
            // query keeps every row.
            if (fe.getName().toLowerCase().contains(query.toLowerCase())) {
                rows.add(fe);
            }
        }
        // The rows stay disabled while a scan runs.
        boolean enabled = adapter == null || adapter.isAllItemsEnabled();
        // A null query when the field is empty, otherwise the typed text.
        adapter = new ListAdapter(rows, true, this, tagNew, query.isEmpty() ? null : query);
        adapter.setAllItemsEnabled(enabled);
        adapter.SetOnItemClickListener(new ListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                open(position);
            }
        });
        adapter.SetOnLongClickListener(new ListAdapter.OnLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                options(position);
            }
        });
        rList.setAdapter(adapter);
    }

    /**
     * The long-press dialog: play (as a tap), info for a media file, ignore.
     */
    void options(final int position) {
        // The chosen action is matched by icon, not by index, because folders have no info entry:
        // index 1 means ignore for a folder but info for a media.
        final int[] icons;
        String[] options;
        if (rows.get(position).isFolder()) {
            icons = new int[] {R.drawable.ic_play, R.drawable.ic_ignore};
            options = new String[] {getString(R.string.play), getString(R.string.ignore)};
        } else {
            icons = new int[] {R.drawable.ic_play, R.drawable.ic_info, R.drawable.ic_ignore};
            options = new String[] {getString(R.string.play), getString(R.string.info), getString(R.string.ignore)};
        }
        new AlertDialog.Builder(this).setAdapter(new CustomDialogAdapter(this, R.layout.dialogoption, options, icons),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (icons[which] == R.drawable.ic_play) {
                            open(position);
                        } else if (icons[which] == R.drawable.ic_info) {
                            info(rows.get(position));
                        } else {
                            ignore(position);
                        }
                    }
                }).show();
    }

    void info(FileElement fe) {
        String name = fe.getName();
        String folder = fe.getParentFolder();
        // Every detail is read from the database by name and parent folder; the added date is
        // formatted with the default locale.
        new AlertDialog.Builder(this).setTitle(name).setMessage(getString(R.string.info_text,
                db.getVideoDump(name, folder), db.getAudioDump(name, folder), db.getMediaAudioTracks(name, folder),
                DateFormat.getDateTimeInstance().format(new Date(db.getMediaAddedDate(name, folder))))).show();
    }

    /**
     * Puts the pressed row and every checked row on the ignore list and takes them out of the list.
     */
    void ignore(int position) {
        // The pressed row is marked so it is handled together with any checked rows.
        rows.get(position).setSelectedState(true);
        // Going backwards keeps adapter.remove(i) from shifting rows the loop has not reached yet;
        // folders are stored with flag 1.
        for (int i = rows.size() - 1; i >= 0; i--) {
            FileElement fe = rows.get(i);
            if (fe.getSelectedState()) {
                db.addIgnoredMedia(fe.getName(), fe.getParentFolder(), fe.isFolder() ? 1 : 0);
                adapter.remove(i);
            }
        }
        buildMenu();
        // The menu shows the new entries, and the rescan drops them from the library.
        scan();
    }

    /**
     * The menu: the ignored entries, then the settings.
     */
    void buildMenu() {
        ignoredList = db.getIgnoredMedias();
        if (ignoredList == null) {
            // An empty list replaces null, so scan and the child click listener can always iterate
            // over it or index into it.
            ignoredList = new ArrayList<FileElement>();
        }
        List<String> names = new ArrayList<String>();
        for (FileElement fe : ignoredList) {
            names.add(fe.getName());
        }
        // This order fixes the group indices the click listeners rely on: 0 for ignored, 1 for
        // settings.
        List<String> headers = Arrays.asList(getString(R.string.ignored), getString(R.string.settings));
        HashMap<String, List<String>> children = new HashMap<String, List<String>>();
        children.put(headers.get(0), names);
        children.put(headers.get(1), new ArrayList<String>());
        lMenu.setAdapter(new ExpandableListAdapter(this, headers, children, new Integer[] {R.drawable.ic_ignore, R.drawable.ic_settings}));
    }

    void open(int position) {
        FileElement fe = rows.get(position);
        if (fe.isFolder()) {
            // A folder row's parent is the shown folder, so this builds the subfolder's full path.
            show(new File(fe.getParentFolder(), fe.getName()));
        } else {
            play(position);
        }
    }

    /**
     * Starts the player on the media row and records now as its last access.
     */
    void play(int position) {
        FileElement fe = rows.get(position);
        long now = System.currentTimeMillis();
        // No saved time yet means a new record; otherwise the existing one is updated.
        if (db.getMediaSavedTime(fe.getName(), fe.getParentFolder()) == -1L) {
            db.addMediaSavedTime(fe.getName(), fe.getParentFolder(), now);
        } else {
            db.modifyMediaSavedTime(fe.getName(), fe.getParentFolder(), now);
        }
        fe.setLastAccessDate(now);
        // The row is rebound with its new access time, so its new badge is redrawn.
        adapter.notifyItemChanged(position);
        // Used by onActivityResult; it is valid only while rows is unchanged.
        playing = position;
        startActivityForResult(new Intent(this, PlayerActivity.class)
                .putExtra("IMPORTED_FILE", fe.getParentFolder() + File.separator + fe.getName())
                .putExtra("MEDIA_TITLE", fe.getName())
                .putExtra("MEDIA_ISONLINE", false), PLAY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PLAY_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // NEXT wins when both are set; with neither, step is 0 and the loop below does not run.
        int step = data.getBooleanExtra("NEXT_COMMAND", false) ? 1 : data.getBooleanExtra("PREV_COMMAND", false) ? -1 : 0;
        // The next or previous media row of the list shown; folders are passed over.
        for (int i = playing + step; step != 0 && i >= 0 && i < rows.size(); i += step) {
            if (!rows.get(i).isFolder()) {
                play(i);
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs one folder at a time up to root; only at root does the default behaviour
        // finish the activity.
        if (current != null && !current.equals(root)) {
            show(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Provided by the native libraries loaded in the static block.
     */
    private native int[] probeMedia(String file, String preview, String[] dumps);
}
