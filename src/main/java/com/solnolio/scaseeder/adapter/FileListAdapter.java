/*
 * Backs a list view in which each row shows a generated label and a byte count, plus a Load
 * button. The constructor copies names and sizes pairwise, setSizes replaces only the sizes, and
 * clearTimes empties both lists; because getCount reads sizesArray, the number of rows follows the
 * sizes last set. Each row's button carries its position as a tag, and btnLoadListener passes that
 * position to loadCallback. A static helper also turns a byte array into uppercase hex text.
 */
package com.solnolio.scaseeder.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solnolio.scaseeder.R;
import com.solnolio.scaseeder.activity.ListLoadCallback;
import com.solnolio.scaseeder.utils.ProgramConstants;

import java.util.ArrayList;

/**
 * Lists entries by size; each row's label comes from its position, not from namesArray, and row
 * clicks go to loadCallback.
 */
public class FileListAdapter extends BaseAdapter implements  ProgramConstants  {

    private Context context;
    ListLoadCallback loadCallback;

    private static String mainPath;
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private ArrayList namesArray;
    private ArrayList sizesArray;
    private int length;

    /**
     * Copies one name for each size, so names must hold at least as many entries as sizes or
     * names.get(i) throws IndexOutOfBoundsException. When sizes is null, names is never read, both
     * lists stay empty and length is zero.
     */
    public FileListAdapter(Context context, ArrayList<String> names ,ArrayList<Integer> sizes, ListLoadCallback loadCallback) {

        this.context = context;
        namesArray = new ArrayList<String>();
        sizesArray = new ArrayList<Integer>();
        if(sizes != null){
            length = sizes.size();
            for(int i=0;i< length;i++) {
                String name = names.get(i);
                int size = sizes.get(i);
                sizesArray.add(size);
                namesArray.add(name);
            }
        }
        else
            length =0;
         this.loadCallback = loadCallback;

    }

    /**
     * Removes the old sizes from the front one at a time, then appends the new ones; namesArray is
     * left as it is. With null input the old sizes stay and only length drops to zero. Always
     * returns 0.
     */
    public int setSizes(ArrayList<Integer> sizes) {
        if(sizes != null){
            int count = sizesArray.size();
            for(int i=0;i< count;i++)
                sizesArray.remove(0);
            length = sizes.size();
            for(int i=0;i< length;i++) {
                int size = sizes.get(i);
                sizesArray.add(size);
            }
        }
        else
            length =0;

        return 0;
    }

    /**
     * Empties both lists together by removing index 0 as many times as sizesArray had entries, so
     * namesArray must be at least that long. The count is held in a local variable, so the length
     * field is not changed here. Returns 0.
     */
    public int clearTimes() {
        if(sizesArray != null){
            int length = sizesArray.size();
            for(int i=0;i< length;i++) {
                sizesArray.remove(0);
                namesArray.remove(0);
            }
        }
        else
            length =0;

        return 0;
    }



    /**
     * The row count is the size list's length, not the length field.
     */
    public int getCount() {
        return sizesArray.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the Integer size stored at that position.
        return sizesArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused. Position 0 gets
            // the label "file1".
            int size = (int)sizesArray.get(position);
            String name = "file"+String.valueOf(position+1);
            Log.e("Position","Pos="+position+" name= "+name);
            ViewHolder holder;
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.adapter_filelist, null);
            holder.fileName = convertView.findViewById(R.id.txtName);
            holder.fileSize = convertView.findViewById(R.id.txtSize);
            holder.btnLoad = convertView.findViewById(R.id.btnLoad);
            holder.btnLoad.setOnClickListener(btnLoadListener);
            // The position is stored as an Integer, which onClick casts back.
            holder.btnLoad.setTag(position);

            holder.fileName.setText(name);
            // For example, a size of 512 shows as "512bytes", with no space.
            holder.fileSize.setText(""+size+"bytes");
        return convertView;
    }

    private class ViewHolder {

        TextView fileName;
        TextView fileSize;
        Button btnLoad;
    }

    /**
     * Each byte becomes two hex digits, high nibble first. Masking with 0xFF turns -1 into 255,
     * which gives "FF". An empty array yields an empty string.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * One listener is shared by every row's button. It depends on the Integer tag set in getView
     * and on loadCallback being non-null.
     */
    View.OnClickListener btnLoadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadCallback.onClick((Integer) v.getTag());
        }
    };

}
