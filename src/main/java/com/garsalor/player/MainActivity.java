package com.garsalor.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The library screen: scans the storage for media, stores what the codec library finds in them,
 * and lists the folder shown; a tapped media plays in PlayerActivity.
 */
public class MainActivity extends AppCompatActivity {

    private static final int PLAY_REQUEST = 1;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    String[] videoExtensions = {"MP4", "M4V", "MKV", "AVI", "MOV", "WEBM", "3GP", "FLV", "WMV", "MPG", "MPEG", "TS"};
    String[] audioExtensions = {"AC3", "AAC", "FLAC", "M4A", "MP3", "MP2", "WAV", "WMA"};

    DatabaseHandler db;
    SharedPreferences preferences;
    File root;
    File current;
    String previews;
    RecyclerView rList;
    ListAdapter adapter;
    List<FileElement> rows = new ArrayList<FileElement>();
    /**
     * Position in rows of the media last started, for next and previous.
     */
    int playing = -1;

    static {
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
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        db = new DatabaseHandler(this);
        File previewDir = new File(getFilesDir(), "previews");
        previewDir.mkdirs();
        previews = previewDir.getPath() + File.separator;
        root = Environment.getExternalStorageDirectory();
        rList = (RecyclerView) findViewById(R.id.rList);
        rList.setLayoutManager(new LinearLayoutManager(this));
        show(root);
        scan();
    }

    /**
     * Walks the storage off the UI thread with the rows disabled, then shows the folder again.
     */
    void scan() {
        adapter.setAllItemsEnabled(false);
        final boolean hidden = preferences.getBoolean("HANDLE_HIDDEN_FILES", false);
        final boolean noMedia = preferences.getBoolean("IGNORE_NOMEDIA", false);
        final Set<String> ignored = new HashSet<String>();
        List<FileElement> ignoredList = db.getIgnoredMedias();
        if (ignoredList != null && preferences.getBoolean("USE_IGNORE_LIST", true)) {
            for (FileElement fe : ignoredList) {
                ignored.add(fe.getParentFolder() + File.separator + fe.getName());
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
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
                        show(current);
                    }
                });
            }
        }).start();
    }

    private void walk(File dir, boolean hidden, boolean noMedia, Set<String> ignored, Set<String> found) {
        File[] files = dir.listFiles();
        if (files == null || (!noMedia && new File(dir, ".nomedia").exists())) {
            return;
        }
        for (File f : files) {
            if ((f.isHidden() && !hidden) || ignored.contains(f.getPath())) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, hidden, noMedia, ignored, found);
            } else if (isMedia(f.getName())) {
                found.add(f.getPath());
                if (!db.containsMedia(f.getName(), f.getParent())) {
                    probe(f);
                }
            }
        }
    }

    private boolean isMedia(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        for (String e : videoExtensions) {
            if (e.equals(extension)) return true;
        }
        for (String e : audioExtensions) {
            if (e.equals(extension)) return true;
        }
        return false;
    }

    /**
     * Stores what the codec library finds in f, with its preview named after its path.
     */
    private void probe(File f) {
        String preview = Integer.toHexString(f.getPath().hashCode());
        String[] dumps = new String[2];
        int[] info = probeMedia(f.getPath(), previews + preview + ".jpg", dumps);
        if (info != null) {
            db.insertMedia(f.getPath(), f.getName(), f.getParent(), info[0], info[1], info[2], info[3], dumps[0], dumps[1],
                    info[5], info[4], System.currentTimeMillis(), f.length(), preview);
        }
    }

    /**
     * Lists folder: its subfolders that hold media, with their count and new flag, then its media.
     */
    void show(File folder) {
        current = folder;
        long tagNew = Integer.parseInt(preferences.getString("NEW_TAG_PERIOD", "1")) * DAY_MILLIS;
        String path = folder.getPath();
        Map<String, FileElement> folders = new TreeMap<String, FileElement>();
        List<FileElement> medias = new ArrayList<FileElement>();
        List<FileElement> stored = db.getMediasAll(previews);
        for (FileElement fe : stored == null ? new ArrayList<FileElement>() : stored) {
            fe.setLastAccessDate(db.getMediaSavedTime(fe.getName(), fe.getParentFolder()));
            String parent = fe.getParentFolder();
            if (parent.equals(path)) {
                medias.add(fe);
            } else if (parent.startsWith(path + File.separator)) {
                String name = parent.substring(path.length() + 1).split(File.separator)[0];
                FileElement sub = folders.get(name);
                if (sub == null) {
                    sub = new FileElement(name, path, true, "");
                    folders.put(name, sub);
                }
                sub.setMediaCount(Math.max(sub.getMediaCount(), 0) + 1);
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
        rows = new ArrayList<FileElement>(folders.values());
        rows.addAll(medias);
        adapter = new ListAdapter(rows, true, this, tagNew, null);
        adapter.SetOnItemClickListener(new ListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                open(position);
            }
        });
        rList.setAdapter(adapter);
    }

    void open(int position) {
        FileElement fe = rows.get(position);
        if (fe.isFolder()) {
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
        if (db.getMediaSavedTime(fe.getName(), fe.getParentFolder()) == -1L) {
            db.addMediaSavedTime(fe.getName(), fe.getParentFolder(), now);
        } else {
            db.modifyMediaSavedTime(fe.getName(), fe.getParentFolder(), now);
        }
        fe.setLastAccessDate(now);
        adapter.notifyItemChanged(position);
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
        if (current != null && !current.equals(root)) {
            show(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    private native int[] probeMedia(String file, String preview, String[] dumps);
}
