/*
 * Fragment showing, in a grid, the groups and users a shopping list is shared with; tapping a cell
 * removes that group or user from the list and then tells the host activity. Only the list id and
 * a colour are kept in the arguments, and onCreate loads the list again by that id, so a recreated
 * fragment works from its arguments alone. onCreateView builds a new SharedWithAdapter over the
 * loaded list, and onDestroyView releases it. The host receives the callbacks only if it
 * implements OnFragmentInteractionListener, and only while the fragment is attached.
 */
package grocery.shopping.list.capitan.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.adapter.SharedWithAdapter;

/**
 * Grid of the groups and users the list is shared with; tapping one stops sharing with it.
 */
public class SharedWithFragment extends Fragment {

    private static final String ARG_SECONDARY_COLOR = "shared_with_secondary_color";

    private List list;
    private OnFragmentInteractionListener mListener;
    private SharedWithAdapter adapter;

    public static SharedWithFragment newInstance(List list, int secondaryColor) {
        SharedWithFragment fragment = new SharedWithFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate, because the list itself is not stored in
        // the Bundle.
        args.putString("list_activity_extra_list_id", list._id);
        args.putInt(ARG_SECONDARY_COLOR, secondaryColor);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnFragmentInteractionListener {
        void onGroupRemoveClick(UserGroup group, View view);

        void onUserRemoveClick(User user, View view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = List.load(getArguments().getString("list_activity_extra_list_id"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_with, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.list);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_view);
        // The empty view takes the secondary colour, so a list shared with nobody still shows a
        // coloured panel.
        emptyView.setBackgroundColor(getArguments().getInt(ARG_SECONDARY_COLOR));

        adapter = new SharedWithAdapter(getActivity(), list);
        gridView.setEmptyView(emptyView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds groups and users together, and isGroup decides which of the
                // two casts below is valid for a position.
                if (adapter.isGroup(position)) {
                    UserGroup group = (UserGroup) adapter.getItem(position);
                    // The list is changed before the host is told, so a host reacting to the click
                    // already sees the entry removed.
                    list.remove(group);
                    // mListener is null when the host does not implement the interface or the
                    // fragment is detached; the removal then happens without a callback.
                    if (mListener != null) {
                        mListener.onGroupRemoveClick(group, view);
                    }
                } else {
                    User user = (User) adapter.getItem(position);
                    list.remove(user);
                    if (mListener != null) {
                        mListener.onUserRemoveClick(user, view);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // A new adapter is made in every onCreateView.
        adapter.destroy();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted, and clicks then only change
        // the list.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps clicks from reaching an activity the fragment has left.
        mListener = null;
    }
}
