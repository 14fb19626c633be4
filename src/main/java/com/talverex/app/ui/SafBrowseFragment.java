package com.talverex.app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talverex.app.R;
import com.talverex.app.saf.SafTree;
import com.talverex.app.util.Fmt;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Read-only listing of a granted folder, one level at a time. */
public final class SafBrowseFragment extends Fragment {
    private static final String[] COLUMNS = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED};

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Document ids and names from the tree's root down to the folder shown. */
    private final ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
    private ExecutorService executor;
    private long generation;
    private Uri tree;
    private TextView path, status;
    private Button up;
    private LinearLayout list;

    private static final class Entry {
        String id, name, mime;
        long size, modified;

        boolean folder() { return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime); }
    }

    public static SafBrowseFragment forTree(Uri tree, String title) {
        SafBrowseFragment fragment = new SafBrowseFragment();
        Bundle args = new Bundle();
        args.putParcelable("tree", tree);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_saf_browse, container, false);
        tree = requireArguments().getParcelable("tree");
        if (ids.isEmpty()) {
            ids.add(DocumentsContract.getTreeDocumentId(tree));
            names.add(requireArguments().getString("title", ""));
        }
        executor = Executors.newSingleThreadExecutor();
        path = v.findViewById(R.id.saf_browse_path);
        status = v.findViewById(R.id.saf_browse_status);
        list = v.findViewById(R.id.saf_browse_list);
        up = v.findViewById(R.id.saf_browse_up);
        up.setText(UiText.choose("上一级", "Up"));
        up.setOnClickListener(b -> {
            ids.remove(ids.size() - 1);
            names.remove(names.size() - 1);
            load();
        });
        Button refresh = v.findViewById(R.id.saf_browse_refresh);
        refresh.setText(UiText.choose("刷新", "Refresh"));
        refresh.setOnClickListener(b -> load());
        load();
        return v;
    }

    private void load() {
        long current = ++generation;
        String folder = ids.get(ids.size() - 1);
        path.setText(String.join(" / ", names));
        up.setEnabled(ids.size() > 1);
        list.removeAllViews();
        status.setText(UiText.choose("正在读取…", "Loading…"));
        Context app = requireContext().getApplicationContext();
        executor.execute(() -> {
            List<Entry> entries = new ArrayList<>();
            String failure = null;
            SafTree.Deadline deadline = SafTree.newDeadline(15_000L);
            try (Cursor c = app.getContentResolver().query(
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, folder), COLUMNS, null, null, null, deadline.signal)) {
                while (c != null && c.moveToNext()) {
                    Entry e = new Entry();
                    e.id = c.getString(0);
                    e.name = c.getString(1);
                    e.mime = c.getString(2);
                    e.size = c.isNull(3) ? -1 : c.getLong(3);
                    e.modified = c.isNull(4) ? 0 : c.getLong(4);
                    entries.add(e);
                }
                if (c == null) failure = UiText.choose("无法读取这个目录", "This folder cannot be read");
            } catch (RuntimeException e) {
                failure = e instanceof SecurityException
                        ? UiText.choose("授权已失效", "The grant is no longer valid")
                        : UiText.choose("读取超时或失败，请刷新重试", "Reading timed out or failed; refresh to retry");
            } finally {
                deadline.close();
            }
            entries.sort(Comparator.comparing((Entry e) -> !e.folder())
                    .thenComparing(e -> String.valueOf(e.name).toLowerCase(Locale.ROOT)));
            String error = failure;
            main.post(() -> {
                if (current == generation && getView() != null) show(entries, error);
            });
        });
    }

    private void show(List<Entry> entries, String failure) {
        status.setText(failure != null ? failure : entries.isEmpty()
                ? UiText.choose("空文件夹", "Empty folder")
                : UiText.format(UiText.choose("%d 项", "%d items"), entries.size()));
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (Entry e : entries) {
            View row = inflater.inflate(R.layout.item_saf_document, list, false);
            ((ImageView) row.findViewById(R.id.saf_doc_icon))
                    .setImageResource(e.folder() ? R.drawable.ic_onb_folder : R.drawable.ic_transfer_document);
            ((TextView) row.findViewById(R.id.saf_doc_name)).setText(e.name);
            String when = e.modified > 0 ? DateFormat.getDateFormat(requireContext()).format(e.modified) : "";
            String what = e.folder() ? UiText.choose("文件夹", "Folder") : e.size >= 0 ? Fmt.bytes(e.size) : "";
            ((TextView) row.findViewById(R.id.saf_doc_meta)).setText(what.isEmpty() || when.isEmpty() ? what + when : what + " · " + when);
            row.findViewById(R.id.saf_doc_chevron).setVisibility(e.folder() ? View.VISIBLE : View.GONE);
            if (e.folder()) row.setOnClickListener(r -> {
                ids.add(e.id);
                names.add(e.name);
                load();
            });
            list.addView(row);
        }
    }

    @Override
    public void onDestroyView() {
        generation++;
        executor.shutdownNow();
        super.onDestroyView();
    }
}
