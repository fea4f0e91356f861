/*
 * A dialog anchored to the bottom of the screen lets the user browse folders, starting from
 * external storage, and hands either the shown folder path or a checked file to a SelectListener.
 * The inner adapter lists one directory: subfolders first, then, when showFile is on, files
 * filtered by an extension group, plus a null ".." row when the folder has a parent. Item clicks
 * move the adapter's root up or down and update the path text. The select button reads its result
 * from that text, or from the checked radio button among the visible rows. setFilter and
 * setFileType take effect on the next listing, so they belong before show.
 */
package me.torveza.malody.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.torveza.malody.R;

public class SelectDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener{

    private DirAdapter mAdapter;
    private ListView mList;
    private TextView mPathView;
    /**
     * May stay null; every callback below is guarded.
     */
    private SelectListener listener;

    class DirAdapter extends BaseAdapter{

        /**
         * Row views plus the file bound to that row, which onClick reads back to find the checked
         * file.
         */
        class ViewHolder{
            ImageView icon;
            TextView  name;
            File      file;
            RadioButton check;
        }

        private ArrayList<File> list = new ArrayList<File>();
        private File            root;
        /**
         * When false, only directories are listed.
         */
        public  boolean         showFile = false;
        /**
         * 0 accepts any file; 1 is .jpg/.png, 2 is .mp3/.ogg/.wav, 3 is .mcz/.zip/.osz and 4 is
         * .msz; other values only require a dot in the path.
         */
        public  int             fileType = 0;
        private Context         context;

        public DirAdapter(Context ctx){
            this.context = ctx;
        }

        public File getRoot(){
            return root;
        }

        /**
         * A null dir leaves everything unchanged. A missing or non-directory path empties the list
         * but keeps the previous root, so the ".." and path logic still refer to it.
         */
        public void setRoot(File dir){
            if(dir == null){
                return;
            }else{
                if(dir.exists() && dir.isDirectory()){
                    root = dir;
                }else{
                    list.clear();
                    notifyDataSetChanged();
                    return;
                }
            }
            list.clear();
            File[] files = dir.listFiles();
            if(files != null) // listFiles() returns null when the directory cannot be read
            for(final File f : files){
                if(f.isDirectory()){
                    list.add(f);
                    continue;
                }
                if(showFile){
                    if(fileType == 0){

                    }else{
                        // The extension is taken from the last dot of the full path and
                        // lowercased, e.g. "/sdcard/Song.MP3" gives ".mp3", so matching ignores
                        // case.
                        String fname = f.getAbsolutePath();
                        int    pos   = fname.lastIndexOf(".");
                        if(pos == -1) continue;
                        String ext = fname.substring(pos, fname.length()).toLowerCase();

                        if(fileType == 1){
                            if(!ext.equals(".jpg") && !ext.equals(".png")){
                                continue;
                            }
                        }else if(fileType == 2){
                            if(!ext.equals(".mp3") && !ext.equals(".ogg") && !ext.equals(".wav")){
                                continue;
                            }
                        }else if(fileType == 3){
                            if(!ext.equals(".mcz") && !ext.equals(".zip") && !ext.equals(".osz")){
                                continue;
                            }
                        }else if(fileType == 4){
                            if(!ext.equals(".msz")){
                                continue;
                            }
                        }

                    }
                    list.add(f);
                }
            }
            // Directories come before files, then entries sort by name with case-sensitive
            // String.compareTo, so "Zeta" sorts before "alpha".
            Collections.sort(list, new Comparator<File>(){
                @Override
                public int compare(File a, File b){
                    if(a.isDirectory() && !b.isDirectory()) return -1;
                    if(!a.isDirectory() && b.isDirectory()) return 1;
                    return a.getName().compareTo(b.getName());
                }
            });
            // The null ".." entry is inserted after sorting because the comparator calls methods
            // on every element. A filesystem root has no parent and gets no ".." row.
            if(root.getParentFile() != null) list.add(0, null);
            notifyDataSetChanged();
        }

        @Override
        public int getCount(){
            return list.size();
        }

        @Override
        public Object getItem(int position){
            // Out-of-range positions also return null, so callers check position 0 to tell the
            // ".." row apart.
            if(position >= 0 && position < list.size())
                return list.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            File       f    = (File) getItem(position);
            ViewHolder hold = null;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
                hold = new ViewHolder();
                hold.icon = convertView.findViewById(R.id.menu_icon);
                hold.name = convertView.findViewById(R.id.menu_name);
                hold.check = convertView.findViewById(R.id.menu_check);
                convertView.setTag(hold);
            }else{
                hold = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so the file is rebound on every call and a row that now shows
            // another file is unchecked; onClick reads it back from the visible rows.
            if(hold.file != f) hold.check.setChecked(false);
            hold.file = f;
            // The ".." row hides its radio button, so it cannot be the checked row.
            if(f == null){
                hold.icon.setImageResource(R.drawable.icon_folder);
                hold.name.setText("..");
                hold.check.setVisibility(View.GONE);
            }else if(f.isDirectory()){
                hold.icon.setImageResource(R.drawable.icon_folder);
                hold.name.setText(f.getName());
                hold.check.setVisibility(View.GONE);
            }else{
                hold.icon.setImageResource(R.drawable.icon_file);
                hold.name.setText(f.getName());
                hold.check.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    public SelectDialog(Context ctx){
        super(ctx, R.style.DialogStyle);
        setContentView(R.layout.menu);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity behind the dialog to 60%.
        lp.dimAmount = 0.6f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        setCanceledOnTouchOutside(true);
        mList = findViewById(R.id.menu_list);
        mPathView = findViewById(R.id.menu_path);
        mAdapter = new DirAdapter(getContext());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        findViewById(R.id.menu_cancel).setOnClickListener(this);
        findViewById(R.id.menu_select).setOnClickListener(this);
    }

    @Override
    public void show(){
        // Every show resets the listing to external storage, falling back to "/", so earlier
        // navigation is not kept.
        super.show();
        File file = Environment.getExternalStorageDirectory();
        if(file == null){
            file = new File("/");
        }
        mAdapter.setRoot(file);
        mPathView.setText(file.getAbsolutePath());
    }

    public void setFilter(Boolean showFile){
        mAdapter.showFile = showFile;
    }

    public void setFileType(int type){
        mAdapter.fileType = type;
    }

    public void setResultListener(SelectListener listener){
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // the ".." entry (null item) is only present when the root has a parent
        if(position == 0 && mAdapter.getItem(position) == null){
            File parentDir = mAdapter.getRoot();
            if(parentDir == null) return;
            parentDir = parentDir.getParentFile();
            mAdapter.setRoot(parentDir);
            // setRoot ignores null, so here the listing stays as it was while the path text shows
            // "/".
            if(parentDir == null) mPathView.setText("/");
            else mPathView.setText(parentDir.getAbsolutePath());
        }else{
            File f = (File) mAdapter.getItem(position);
            // Taps on files are ignored; a file is chosen only through its radio button and the
            // select button.
            if(f == null || !f.isDirectory()) return;
            mAdapter.setRoot(f);
            mList.scrollTo(0, 0);
            mPathView.setText(f.getAbsolutePath());
        }
    }

    @Override
    public void onClick(View view){
        if(view.getId() == R.id.menu_cancel){
            dismiss();
            // Cancel reports null after dismissing.
            if(listener != null) listener.onSelectResult(null);
        }else{
            if(mAdapter.showFile){
                // Only rows currently on screen are scanned. A checked row that scrolled away is
                // recycled and unchecked in getView, so it is lost. The first checked visible row
                // wins, and if none is checked the listener is not called but the dialog still
                // closes.
                int childCount = mList.getChildCount();
                for(int i = 0; i < childCount; i++){
                    View child = mList.getChildAt(i);
                    if(child.getTag() == null) continue;
                    DirAdapter.ViewHolder holder = (DirAdapter.ViewHolder) child.getTag();
                    if(holder.check.isChecked()){
                        if(holder.file != null){
                            if(listener != null) listener.onSelectResult(holder.file.getAbsolutePath());
                        }
                        break;
                    }
                }
            }else{
                // In folder mode the result is the path text, which normally matches the adapter
                // root.
                if(listener != null) listener.onSelectResult(mPathView.getText().toString());
            }
            dismiss();
        }
    }

    /**
     * Receives null on cancel and an absolute path otherwise. In file mode it is not called at all
     * when nothing visible is checked.
     */
    public interface SelectListener{
        public void onSelectResult(String file);
    }

}
