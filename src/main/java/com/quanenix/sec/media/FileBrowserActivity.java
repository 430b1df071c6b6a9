/*
 * Shows a scrollable file list inside a host view and lets the user move through it. The list
 * starts at a given directory, steps into subdirectories and back up toward that start, opens an
 * image or .3gp video in a separate viewer, and offers share or delete on a long press.
 * onCreateView inflates the layout and fixes the mode to file selection with jpg and 3gp
 * extensions. init then builds state in a fixed order: start path, path segments, filtered and
 * sorted item list, adapter, button and list listeners, and up-button state. Navigation changes
 * path, pathDirsList and fileList in place and then notifies the shared adapter, so the same list
 * object must stay bound to that adapter.
 */
package com.quanenix.sec.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileBrowserActivity
{
    public static final String INTENT_ACTION_SELECT_FILE = "com.selsalin.ui.gui.media.SELECT_FILE_ACTION";
    public static final String INTENT_ACTION_SELECT_DIR = "com.selsalin.ui.gui.media.SELECT_DIRECTORY_ACTION";

    public static final String showCannotReadParameter = "com.selsalin.ui.gui.media.showCannotRead";

    public static final String returnDirectoryParameter = "com.selsalin.ui.gui.media.directoryPathRet";

    public static final String returnFileParameter = "com.selsalin.ui.gui.media.filePathRet";

    public static final String startDirectoryParameter = "com.selsalin.ui.gui.media.directoryPath";

    public static final String filterExtension = "com.selsalin.ui.gui.media.filterExtension";

    /**
     * Mode codes that the file-name filter in loadFileList compares against currentAction:
     * SELECT_DIRECTORY keeps readable directories only, and SELECT_FILE also admits files.
     */
    private static final int SELECT_DIRECTORY = 1;
    private static final int SELECT_FILE = 2;

    /**
     * Static, so every instance shares it; onCreateView sets it to SELECT_FILE, and while it is -1
     * the filter accepts every entry.
     */
    private static int currentAction = -1;

    private String chosenFile;

    /**
     * Segments of the current path split on '/', kept in step with path: entering a directory
     * appends one segment and going up removes the last.
     */
    ArrayList<String> pathDirsList = new ArrayList<String>();
    private List<Item> fileList = new ArrayList<Item>();
    /**
     * Set only when the requested start path is a directory; the up button and onBackPressed move
     * upward only while path differs from it.
     */
    private File base_path = null;
    private File path = null;
    /**
     * Bitmaps decoded as image thumbnails, keyed by list position; the earlier bitmap for a
     * position is recycled before a new one is decoded for it.
     */
    private HashMap<Integer, Bitmap> recycleDrawables = new HashMap<Integer, Bitmap>();
    ArrayAdapter<Item> adapter;
    /**
     * When false, the filter requires canRead for every entry; when true, unreadable entries also
     * pass.
     */
    private boolean showHiddenFilesAndDirs = true;

    /**
     * Set when the filtered listing had no entries and fileList holds only the placeholder row, so
     * tapping that row opens nothing.
     */
    private boolean directoryShownIsEmpty = false;

    private String filterImgExtension = null;
    private String filterVidExtension = null;
    private Activity root_act = null;

    private View root_view = null;

    /**
     * Static flag raised by onCreateView and cleared by closeMediaBrowser, readable by other code
     * without an instance.
     */
    public static boolean is_shown = false;

    /**
     * Must run first, because it sets root_view and root_act, which every later view lookup and
     * the long-press dialog use. The extensions are set before init so that the first listing is
     * already filtered.
     */
    public void onCreateView(Activity act, LayoutInflater inflater, ViewGroup container, String base_path) {
        Log.i(AppSecGlobals.TAG, "Inside FileBrowserActivity onCreateView");
        if (AppSecEngine.getInstance().getIsTabletDevice()) {
            root_view = inflater.inflate(R.layout.filebrowser_layout, container, true);
        } else {
            root_view = inflater.inflate(R.layout.filebrowser_layout, container, true);
        }
        is_shown = true;
        currentAction = SELECT_FILE;
        showHiddenFilesAndDirs = false;
        filterImgExtension="jpg";
        filterVidExtension="3gp";
        root_act = act;
        init(base_path);
    }

    /**
     * Order matters: parseDirectoryPath and loadFileList need path from setInitialDirectory, the
     * adapter wraps the fileList filled just before it, and the list view needs the adapter to
     * exist.
     */
    private void init(String startDir) {
        setInitialDirectory(startDir);
        parseDirectoryPath();
        loadFileList();
        createFileListAdapter();
        initializeButtons();
        initializeFileListView();
        updateCurrentDirectoryTextView();
        Log.d(AppSecGlobals.TAG, path.getAbsolutePath());
    }

    /**
     * A missing requested directory is created with mkdirs; if that fails a toast is shown, and
     * path is set only if the directory exists afterwards. With no usable request it falls back to
     * external storage when that is a readable directory, else to '/', leaving base_path null so
     * the up button stays disabled.
     */
    private void setInitialDirectory(String requestedStartDir) {
        if (requestedStartDir != null && requestedStartDir.length() > 0) {
            File tempFile = new File(requestedStartDir);
            if(!tempFile.exists() && !tempFile.mkdirs()) {
                Log.w(AppSecGlobals.TAG, "[VEDO] Error creating path:" + tempFile);
                Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.error_create_rootdir), Toast.LENGTH_SHORT).show();
            }
            if (tempFile.isDirectory()) {
                path = tempFile;
                base_path = new File(requestedStartDir);
            }
        }
        if (path == null) {

            if (Environment.getExternalStorageDirectory().isDirectory()
                    && Environment.getExternalStorageDirectory().canRead())
                path = Environment.getExternalStorageDirectory();
            else
                path = new File("/");
        }
    }

    /**
     * Splitting an absolute path such as /sdcard/Media gives '', 'sdcard', 'Media', because the
     * leading slash produces an empty first part.
     */
    private void parseDirectoryPath() {
        pathDirsList.clear();
        String pathString = path.getAbsolutePath();
        String[] parts = pathString.split("/");
        int i = 0;
        while (i < parts.length) {
            pathDirsList.add(parts[i]);
            i++;
        }
    }

    private void initializeButtons() {

        Button upDirButton = (Button) root_view.findViewById(R.id.upDirectoryButton);
        upDirButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                loadDirectoryUp();
                loadFileList();
                adapter.notifyDataSetChanged();
                updateCurrentDirectoryTextView();
            }
        });
        // Disabled at start because the first directory shown is base_path;
        // updateCurrentDirectoryTextView enables it once path differs.
        upDirButton.setEnabled(false);

        Button closeButton = (Button) root_view.findViewById(R.id.closeBrowserButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeMediaBrowser();
            }
        });
    }

    /**
     * Casts AppSecUIMain.mContext to AppSecUIMain and asks its home fragment to hide the browser,
     * then clears is_shown.
     */
    public void closeMediaBrowser() {
        Log.d(AppSecGlobals.TAG, "onclick for closeButton");
        ((AppSecUIMain)AppSecUIMain.mContext).getHomeFragment().hideMediaBrowser();
        is_shown = false;
    }

    /**
     * Removes the last segment and cuts path at the last occurrence of that name, for example
     * /sdcard/Media/snap with segment 'snap' becomes /sdcard/Media/. fileList is only cleared
     * here, so callers reload it afterwards.
     */
    private void loadDirectoryUp() {
        String s = pathDirsList.remove(pathDirsList.size() - 1);
        path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
        fileList.clear();
    }

    /**
     * Enables the up button when File.compareTo finds path different from base_path; if either is
     * null, i stays 0 and the button is disabled.
     */
    private void updateCurrentDirectoryTextView() {
        int i = 0;
        if (path!=null && base_path!=null)
            i = path.compareTo(base_path);
        Button up = ((Button) root_view.findViewById(R.id.upDirectoryButton));
        if (i!=0) {
            up.setEnabled(true);
        }
        else {
            up.setEnabled(false);
        }
    }

    private void showToast(String message) {
        Toast.makeText(AppSecUIMain.mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Wires taps and long presses on rows. Both look up the row's name in fileList and rebuild the
     * file as path + '/' + name, so fileList must match the current path.
     */
    private void initializeFileListView() {

        ListView lView = (ListView) root_view.findViewById(R.id.fileListView);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lParam.setMargins(15, 5, 15, 5);

        lView.setAdapter(this.adapter);

        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // On the placeholder row of an empty directory, the name is the placeholder text,
                // so sel is not a directory and falls to the else branch, where
                // directoryShownIsEmpty blocks opening it.
                chosenFile = fileList.get(position).file;
                File sel = new File(path + "/" + chosenFile);
                Log.d(AppSecGlobals.TAG, "Clicked:"+chosenFile);
                if (sel.isDirectory()) {
                    if (sel.canRead()) {
                        // Descends only into readable directories, pushing the name so that
                        // pathDirsList and path stay in step for loadDirectoryUp.
                        pathDirsList.add(chosenFile);
                        path = new File(sel + "");
                        Log.d(AppSecGlobals.TAG, "Just reloading the list");
                        loadFileList();
                        adapter.notifyDataSetChanged();
                        updateCurrentDirectoryTextView();
                        Log.d(AppSecGlobals.TAG, path.getAbsolutePath());
                    }
                    else {
                        showToast("Path does not exist or cannot be read");
                    }
                }
                else {
                    Log.d(AppSecGlobals.TAG, "item clicked");
                    if (!directoryShownIsEmpty) {
                        Log.d(AppSecGlobals.TAG, "File selected:" + chosenFile);
                        showMediaFile(sel.getAbsolutePath(), AppSecUtils.getFileDetails(fileList.get(position).file));
                    }
                }
            }
        });
        // A long press on a regular file opens a two-action dialog: index 0 shares and index 1
        // deletes, while directories get no dialog. Returning true consumes the long click.
        lView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                chosenFile = fileList.get(position).file;
                File sel = new File(path + "/" + chosenFile);
                if (sel.isFile()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(root_act);
                    builder.setTitle(R.string.action_choice)
                            .setItems(R.array.actions_on_files_array, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    switch (which) {
                                        case 0 : {
                                            // The name is looked up again from fileList when the
                                            // choice is made, using the position captured when the
                                            // dialog opened.
                                            chosenFile = fileList.get(position).file;
                                            File sel = new File(path + "/" + chosenFile);
                                            Log.d(AppSecGlobals.TAG, "Sharing:"+chosenFile);
                                            if (sel.isFile()) {
                                                Log.d(AppSecGlobals.TAG, "item clicked");
                                                if (!directoryShownIsEmpty) {
                                                    Log.d(AppSecGlobals.TAG, "File selected:" + chosenFile);
                                                    if (AppSecUIMain.mContext != null) {
                                                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                        Uri itemUri = Uri.fromFile(sel);
                                                        // The MIME type follows the extension filter: a .3gp
                                                        // file is sent as video and any other file as a JPEG
                                                        // image.
                                                        if (chosenFile.endsWith(".3gp"))
                                                            sharingIntent.setType("video/3gp");
                                                        else
                                                            sharingIntent.setType("image/jpg");
                                                        sharingIntent.putExtra(Intent.EXTRA_STREAM, itemUri);
                                                        AppSecUIMain.mContext.startActivity(Intent.createChooser(sharingIntent, AppSecGlobals.appContext.getText(R.string.share_title)));
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 1 : {
                                            chosenFile = fileList.get(position).file;
                                            File sel = new File(path + "/" + chosenFile);
                                            Log.d(AppSecGlobals.TAG, "Deleting:"+chosenFile);
                                            if (sel.isFile()) {
                                                // The list is reloaded even when delete returns
                                                // false; only the toast depends on success.
                                                if (sel.delete())
                                                    Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.file_deleted), Toast.LENGTH_SHORT).show();
                                                loadFileList();
                                                adapter.notifyDataSetChanged();
                                                updateCurrentDirectoryTextView();
                                            }
                                            break;
                                        }
                                        default: {
                                            Log.w(AppSecGlobals.TAG, "Chosen item " + which);
                                        }
                                    }
                                }
                            });
                    builder.create().show();
                }
                return true;
            }
        });
    }

    /**
     * Launches the viewer in a new task. The extra key selects the viewer mode, image by default
     * and video for paths ending in .3gp, with the full path as its value.
     */
    private void showMediaFile(String filePath, String details) {
        Intent fileViewerIntent = new Intent(AppSecGlobals.appContext, FileViewerActivity.class);
        fileViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String viewerTypeExtra = FileViewerActivity.INTENT_ACTION_IMAGE;
        if (filePath.endsWith(".3gp"))
            viewerTypeExtra = FileViewerActivity.INTENT_ACTION_VIDEO;

        fileViewerIntent.putExtra(viewerTypeExtra, filePath);
        fileViewerIntent.putExtra(FileViewerActivity.INTENT_ACTION_DETAILS, details);
        AppSecUIMain.mContext.startActivity(fileViewerIntent);
    }

    /**
     * Rebuilds fileList in place for the current path. mkdirs runs first so a missing path can be
     * created, and a SecurityException is only logged. If the path cannot be read, fileList stays
     * empty with no placeholder row.
     */
    private void loadFileList() {
        try {
            path.mkdirs();
        } catch (SecurityException e) {
            Log.e(AppSecGlobals.TAG, "unable to write on the sd card ");
        }
        fileList.clear();


        if (path.exists() && path.canRead()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // With showHiddenFilesAndDirs false, as onCreateView sets it, an entry passes
                    // only if it is readable.
                    boolean showReadableFile = showHiddenFilesAndDirs || sel.canRead();
                    // Filters based on whether the file is hidden or not
                    if (currentAction == SELECT_DIRECTORY) {
                        return (sel.isDirectory() && showReadableFile);
                    }
                    if (currentAction == SELECT_FILE) {

                        // If it is a file check the extension if provided
                        if (sel.isFile()
                                && (filterVidExtension != null && filterImgExtension != null)) {
                            return (showReadableFile && (sel.getName().endsWith(
                                    filterImgExtension) || sel.getName().endsWith(filterVidExtension)));
                        }
                        return (showReadableFile);
                    }
                    return true;
                }
            };

            String[] fList = path.list(filter);
            directoryShownIsEmpty = false;
            int i = 0;
            // fin_i counts the items actually added, so each add appends at the end of fileList.
            int fin_i = 0;
            for (i = 0; i < fList.length; i++) {
                // Convert into file path
                File sel = new File(path, fList[i]);
                int drawableID = 0;
                boolean isDir = sel.isDirectory();

                // A directory is kept only if its path ends with one of the three folder suffixes
                // from AppSecGlobals, each with its own icon; any other subdirectory is dropped.
                if (sel.isDirectory()) {

                    drawableID = R.drawable.icona_cartella_media;
                    if (sel.getPath().endsWith(AppSecGlobals.base_alarm_url))
                        drawableID = R.drawable.icona_cartella_allarmi;
                    else if (sel.getPath().endsWith(AppSecGlobals.base_snap_url))
                        drawableID = R.drawable.icona_cartella_snapshot;
                    else if (sel.getPath().endsWith(AppSecGlobals.base_video_url))
                        drawableID = R.drawable.icona_cartella_registrazioni;

                    // Only the alarm, snapshot and recording folders are listed
                    if (sel.getPath().endsWith(AppSecGlobals.base_alarm_url) || sel.getPath().endsWith(AppSecGlobals.base_snap_url) || sel.getPath().endsWith(AppSecGlobals.base_video_url)) {
                        fileList.add(fin_i, new Item(path, fList[i], drawableID, isDir));
                        fin_i++;
                    }
                } else {
                    // -2 marks images whose thumbnail is decoded from the file
                    if (sel.getAbsolutePath().endsWith(".3gp")) {
                        // .3gp files use a fixed icon resource, and other files get -2 so that
                        // getView decodes the image itself as the thumbnail.
                        drawableID = R.drawable.live_green;
                    } else
                        drawableID = -2;

                    fileList.add(fin_i, new Item(path, fList[i], drawableID, isDir));
                    fin_i++;
                }


            }
            // An empty result becomes one placeholder row with null path, icon -1 and is_dir true,
            // so getView hides its details line. A non-empty list is sorted by name.
            if (fileList.size() == 0) {
                directoryShownIsEmpty = true;
                fileList.add(0, new Item(null, "Directory is empty", -1, true));
            } else {
                Collections.sort(fileList, new ItemFileNameComparator());
            }
        } else {
            Log.e(AppSecGlobals.TAG, "path does not exist or cannot be read");
        }
    }

    @SuppressLint("DefaultLocale")
    private class ItemFileNameComparator implements Comparator<Item> {
        public int compare(Item lhs, Item rhs) {
            // Lower-cases both names with the default locale before comparing, so 'B.jpg' sorts
            // after 'a.jpg'.
            return lhs.file.toLowerCase().compareTo(rhs.file.toLowerCase());
        }
    }

    private void createFileListAdapter() {

        // The adapter is bound to the fileList object itself, so loadFileList's in-place changes
        // appear after notifyDataSetChanged.
        adapter = new ArrayAdapter<Item>(AppSecUIMain.mContext, R.layout.filebrowser_item, R.id.mediaItemTitle, fileList) {

            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {
                View view = convertView;
                ViewHolder viewHolder = null;
                // Rows are inflated once and then reused; the ViewHolder kept in the tag saves
                // repeated findViewById calls on recycled rows.
                if (null == view) {
                    LayoutInflater vi = root_act
                            .getLayoutInflater();
                    view = vi.inflate(R.layout.filebrowser_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.title = (TextView) view.findViewById(R.id.mediaItemTitle);
                    viewHolder.details = (TextView) view.findViewById(R.id.mediaItemDetails);
                    viewHolder.image = (ImageView) view.findViewById(R.id.imageItem);
                    view.setTag(viewHolder);

                } else
                    viewHolder = (ViewHolder) view.getTag();
                // Icon -1, the placeholder, leaves drawableID at 0 for setImageResource; -2 is
                // handled by the decode branch below.
                int drawableID = 0;
                if (fileList.get(position).icon != -1 && fileList.get(position).icon != -2)
                    drawableID = fileList.get(position).icon;

                // For -2 rows the full image file is decoded on every bind. Any bitmap cached for
                // this position is recycled first, so each position holds at most one bitmap in
                // recycleDrawables.
                if (fileList.get(position).icon == -2) {
                    Bitmap b = recycleDrawables.remove(Integer.valueOf(position));
                    if (b != null)
                        b.recycle();
                    b = BitmapFactory.decodeFile(fileList.get(position).path.getAbsolutePath() + File.separator + fileList.get(position).file);
                    viewHolder.image.setImageDrawable(new BitmapDrawable(b));
                    recycleDrawables.put(Integer.valueOf(position), b);
                } else {
                    viewHolder.image.setImageResource(drawableID);
                }

                    viewHolder.title.setText(fileList.get(position).file);
                // Only files show a details line, built from the file name; directories and the
                // placeholder use GONE so the row collapses.
                if(!fileList.get(position).is_dir)
                {
                    viewHolder.details.setVisibility(View.VISIBLE);
                    viewHolder.details.setText(AppSecUtils.getFileDetails(fileList.get(position).file));
                }
                else
                    viewHolder.details.setVisibility(View.GONE);

                viewHolder.title.setEllipsize(null);
                int padding = 0;
                // Converts 3dp to pixels with rounding: density 2.0 gives (int)(6 + 0.5) = 6, and
                // density 1.5 gives (int)(4.5 + 0.5) = 5. With no context the padding stays 0.
                if(AppSecUIMain.mContext != null)
                    padding = (int) (3 * AppSecUIMain.mContext.getResources().getDisplayMetrics().density + 0.5f); // 3dp to pixels
                viewHolder.title.setCompoundDrawablePadding(padding);

                return view;
            }

        };

    }

    /**
     * One list row: the parent directory, the entry name, an icon code (a drawable id, -1 for the
     * placeholder or -2 for a decoded image) and whether it is a directory. toString returns the
     * name.
     */
    private class Item {
        public String file;
        public int icon;
        public File path;
        public boolean is_dir;

        public Item(File path, String file, Integer icon, boolean is_dir) {
            this.path = path;
            this.file = file;
            this.icon = icon;
            this.is_dir = is_dir;
        }

        @Override
        public String toString() {
            return file;
        }
    }

    /**
     * Child views of one row, kept in the row's tag.
     */
    static class ViewHolder {
        public TextView title, details;
        public ImageView image;
    }



    /**
     * While path differs from base_path, steps one level up, reloads the list and the up button,
     * and returns false. At the start directory, or when either path is null, it returns true and
     * leaves the decision to the caller.
     */
    public boolean onBackPressed()
    {
        boolean askForConfirmation = true;
        int i = 0;
        if (path!=null && base_path!=null)
            i = path.compareTo(base_path);
        if (i!=0)
        {
            loadDirectoryUp();
            loadFileList();
            adapter.notifyDataSetChanged();
            updateCurrentDirectoryTextView();
            askForConfirmation = false;
        }


        return askForConfirmation;
    }
}
