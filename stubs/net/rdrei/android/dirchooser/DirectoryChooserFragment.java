// Stand-in for a folder chooser dialog. It browses the folders under external storage, can make a
// new folder, and tells its target fragment, through OnFragmentInteractionListener, which folder
// was chosen or that the choice was cancelled.
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooserFragment extends DialogFragment {

    /** What the target fragment is told. */
    public interface OnFragmentInteractionListener {

        /** A folder was chosen; path is its absolute path. */
        void onSelectDirectory(String path);

        /** The dialog was cancelled without a choice. */
        void onCancelChooser();
    }

    private static final String ARG_NEW_FOLDER_NAME = "new_folder_name";
    private static final String ARG_NEW_FOLDER_NAME_EDITABLE = "new_folder_name_editable";
    private static final String STATE_DIRECTORY = "directory";

    private File root;
    private File current;
    // The folders the list rows lead to, in row order.
    private final List<File> targets = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /** Creates a chooser with the given settings. */
    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig settings) {
        Bundle args = new Bundle();
        args.putString(ARG_NEW_FOLDER_NAME, settings.newFolderName);
        args.putBoolean(ARG_NEW_FOLDER_NAME_EDITABLE, settings.newFolderNameEditable);
        DirectoryChooserFragment dialog = new DirectoryChooserFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        root = Environment.getExternalStorageDirectory();
        current = root;
        if (savedInstanceState != null && savedInstanceState.getString(STATE_DIRECTORY) != null) {
            current = new File(savedInstanceState.getString(STATE_DIRECTORY));
        }

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(targets.get(position));
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(current.getPath())
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        OnFragmentInteractionListener listener = listener();
                        if (listener != null) {
                            listener.onSelectDirectory(current.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        notifyCancelled();
                    }
                })
                // Its click is set in onStart, so that it does not close the dialog.
                .setNeutralButton("New folder", null)
                .create();
        showFolder(current, dialog);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            askNewFolder();
                        }
                    });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (current != null) {
            outState.putString(STATE_DIRECTORY, current.getPath());
        }
    }

    private void showFolder(File folder) {
        showFolder(folder, getDialog());
    }

    /** Lists folder's subfolders, after a ".." row unless folder is the storage root. */
    private void showFolder(File folder, Dialog dialog) {
        current = folder;
        targets.clear();
        List<String> names = new ArrayList<>();
        File parent = folder.getParentFile();
        if (parent != null && !folder.equals(root)) {
            targets.add(parent);
            names.add("..");
        }
        File[] children = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.getName().startsWith(".");
            }
        });
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    return first.getName().compareToIgnoreCase(second.getName());
                }
            });
            for (File child : children) {
                targets.add(child);
                names.add(child.getName() + "/");
            }
        }
        adapter.clear();
        adapter.addAll(names);
        if (dialog != null) {
            dialog.setTitle(folder.getPath());
        }
    }

    private void askNewFolder() {
        Bundle args = getArguments();
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        input.setText(args.getString(ARG_NEW_FOLDER_NAME));
        input.setEnabled(args.getBoolean(ARG_NEW_FOLDER_NAME_EDITABLE));
        new AlertDialog.Builder(getActivity())
                .setTitle("New folder")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        makeFolder(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Makes the named folder inside the current one, or finds it there, and opens it. */
    private void makeFolder(String name) {
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            Toast.makeText(getActivity(), "Invalid folder name", Toast.LENGTH_SHORT).show();
            return;
        }
        File folder = new File(current, name);
        if (folder.isDirectory() || folder.mkdir()) {
            showFolder(folder);
        } else {
            Toast.makeText(getActivity(), "Cannot create " + folder.getPath(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void notifyCancelled() {
        OnFragmentInteractionListener listener = listener();
        if (listener != null) {
            listener.onCancelChooser();
        }
    }

    private OnFragmentInteractionListener listener() {
        Fragment target = getTargetFragment();
        return target instanceof OnFragmentInteractionListener
                ? (OnFragmentInteractionListener) target : null;
    }
}
