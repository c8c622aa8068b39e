/*
 * Feeds a grid or list with one cell for each drawable in User.AVATARS, marking the cell whose
 * position equals the user's stored avatar index. Both the item and the item id are the drawable
 * resource id at that position, so positions and resources line up one to one.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.User;

public class ChooseProfileAvatarAdapter extends BaseAdapter {

    private final Context context;

    private final User user;

    public ChooseProfileAvatarAdapter(Context context, User user) {
        this.context = context;
        this.user = user;
    }

    @Override
    public int getCount() {
        return User.AVATARS.length;
    }

    @Override
    public Object getItem(int position) {
        return User.AVATARS[position];
    }

    @Override
    public long getItemId(int position) {
        // The resource id doubles as the stable id. Two positions holding the same drawable would
        // therefore report the same id.
        return User.AVATARS[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_choose_profile_avatar, parent, false);
        }

        // user.avatar is compared with the position, not with a resource id; e.g. avatar 2 marks
        // the third cell. The mark is set on every call because a recycled view may come from the
        // current cell. INVISIBLE keeps the cell's size unchanged.
        boolean isCurrentAvatar = user.avatar.intValue() == position;
        convertView.findViewById(R.id.imgCurrentAvatar).setVisibility(isCurrentAvatar ? View.VISIBLE : View.INVISIBLE);
        CircleImageView image = (CircleImageView) convertView.findViewById(R.id.imgUserAvatar);
        image.setImageResource(User.AVATARS[position]);

        return convertView;
    }
}
