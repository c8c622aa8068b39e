/*
 * Shows a grid of groups and contacts that a shopping list can be shared with, and toggles each
 * tapped entry in or out of that list. newInstance passes only the list id, onCreate loads the
 * List from it, and onCreateView hands it to a ShareWithAdapter that also gets any saved state.
 * Clicks change the list directly and are reported to the host activity when it implements the
 * listener interface. Contacts need READ_CONTACTS: a request panel stays visible until it is
 * granted, and the grant hard-resets the adapter. An observer registered in onCreate and removed
 * in onDestroy also hard-resets the adapter whenever HandlerResponseContactsCreate notifies.
 */
package grocery.shopping.list.capitan.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseContactsCreate;
import grocery.shopping.list.capitan.backend.utils.ObjectId;
import grocery.shopping.list.capitan.ui.activity.GroupActivity;
import grocery.shopping.list.capitan.ui.adapter.ShareWithAdapter;

import java.util.Observable;
import java.util.Observer;

public class ShareWithFragment extends Fragment {

    /**
     * Tags this fragment's READ_CONTACTS request so that onRequestPermissionsResult can tell its
     * answer apart from others.
     */
    private static final int REQUEST_PERMISSION_CODE = 3;
    private static final String TAG = ShareWithFragment.class.getSimpleName();

    private List list;
    private OnFragmentInteractionListener mListener;
    private ShareWithAdapter adapter;

    private final Observer contactsCreateDone = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // update can be called off the main thread, so the adapter reset is posted to the main
            // looper where view work must run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adapter.hardReset();
                }
            });
        }
    };

    /**
     * Only the list id goes into the arguments, so onCreate must reload the List from storage by
     * that id.
     */
    public static ShareWithFragment newInstance(List list) {
        ShareWithFragment fragment = new ShareWithFragment();
        Bundle args = new Bundle();
        args.putString("list_activity_extra_list_id", list._id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onGroupRemoveClick, which the grid click handler calls, is not declared here and comes from
     * the extended SharedWithFragment listener.
     */
    public interface OnFragmentInteractionListener extends SharedWithFragment.OnFragmentInteractionListener {
        void onGroupAddClick(UserGroup group, View view);

        void onContactAddClick(Contact contact, View view);

        void onContactRemoveClick(Contact contact, View view);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HandlerResponseContactsCreate.observable.addObserver(contactsCreateDone);

        Log.d(TAG, "onCreate");

        // Without arguments the list field stays null.
        if (getArguments() != null) {
            this.list = List.load(getArguments().getString("list_activity_extra_list_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_share_with, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.empty_view);

        adapter = new ShareWithAdapter(
                (AppCompatActivity) getActivity(),
                list,
                gridView,
                savedInstanceState,
                null);

        gridView.setEmptyView(emptyView);
        gridView.setAdapter(adapter);

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only group entries take a long press, which opens GroupActivity for the group.
                // Contacts return false, so the press is not consumed.
                boolean handled = false;
                if (adapter.isGroup(position)) {
                    UserGroup group = (UserGroup) adapter.getItem(position);
                    GroupActivity.start(getActivity(), group);
                    handled = true;
                }
                return handled;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isGroup(position)) {
                    UserGroup group = (UserGroup) adapter.getItem(position);
                    // A group already in the list is removed, and any other group is added. The
                    // listener gets the tapped view in both cases.
                    if (list.contains(group)) {
                        list.remove(group);
                        if (mListener != null) {
                            mListener.onGroupRemoveClick(group, view);
                        }
                    } else {
                        list.add(group);
                        if (mListener != null) {
                            mListener.onGroupAddClick(group, view);
                        }
                    }
                } else {
                    Contact contact = adapter.getFullContact(position);
                    // The contact's User is loaded by its associatedUser id and is null when no
                    // such User exists yet.
                    User user = User.load(contact.associatedUser);

                    if (list.contains(user)) {
                        // A null user is not removed, but the listener is still told of the
                        // removal.
                        if (user != null) {
                            list.remove(user);
                        }
                        if (mListener != null) {
                            mListener.onContactRemoveClick(contact, view);
                        }
                    } else {
                        // When no User exists, one is created from the contact and saved before it
                        // is added. If the contact has no associatedUser id, it first gets a fresh
                        // ObjectId string, so the contact carries an id when the User is built
                        // from it.
                        if (user == null) {
                            if (contact.associatedUser == null) {
                                contact.associatedUser = new ObjectId().toString();
                            }
                            user = new User(contact);
                            user.save();
                        }
                        list.add(user);
                        if (mListener != null) {
                            mListener.onContactAddClick(contact, view);
                        }
                    }
                    // Only the contact branch refreshes the adapter here; the group branch does
                    // not call notifyDataSetChanged.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The permission panel is hidden once READ_CONTACTS is granted and shown otherwise.
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        view.findViewById(R.id.containerRequestPermissions).setVisibility(hasPermission ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.btnFindContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked again at click time because it can change while the view
                // exists. A grant loads contacts at once; otherwise the request is answered in
                // onRequestPermissionsResult under code 3.
                boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                if (hasPermission) {
                    loadContacts();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION_CODE);
                }
            }
        });

        return view;
    }

    /**
     * Filters the grid by keyword through the adapter attached to the grid. If the view or grid
     * does not exist yet, it only logs an error.
     */
    public void updateKeyword(String keyword) {
        View view = getView();
        GridView gridView = null;
        if (view != null) {
            gridView = (GridView) view.findViewById(R.id.list);
        }

        if (gridView != null) {
            ShareWithAdapter adapter = (ShareWithAdapter) gridView.getAdapter();
            adapter.updateKeyword(keyword);
        } else {
            Log.e(TAG, "GridView = null");
        }
    }

    private void loadContacts() {
        // The keyword is unchanged, so the contacts are reloaded with it as they are.
        adapter.hardReset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant loads the contacts and hides the request panel. A denial, or a cancelled request
        // with empty results, shows a snackbar when the view exists.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();

                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.containerRequestPermissions).setVisibility(View.GONE);
                }
            } else {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, R.string.read_contacts_permission_denied, Snackbar.LENGTH_LONG).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // The listener is set only when the host implements the interface; otherwise it stays null
        // and the click callbacks are skipped.
        if (context instanceof OnFragmentInteractionListener) {
            this.mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");

        this.mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // The adapter writes its state into outState, and that bundle comes back as
        // savedInstanceState to the adapter built in onCreateView.
        adapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The adapter is destroyed along with the view, and a fresh one is built in the next
        // onCreateView.
        adapter.destroy();
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // This undoes the addObserver from onCreate. The observable is reached through the class,
        // so without this step it would keep this fragment referenced and keep calling it.
        HandlerResponseContactsCreate.observable.deleteObserver(contactsCreateDone);
    }
}
