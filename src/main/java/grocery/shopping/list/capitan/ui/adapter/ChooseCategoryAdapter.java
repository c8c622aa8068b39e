/*
 * Lists all categories in ascending name order so one can be chosen for a product. The row of the
 * product's current category shows a check image tinted in the category's color instead of the
 * color circle. Categories are loaded once in the constructor and then read by position.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.activeandroid.query.Select;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.ui.view.CircleView;
import grocery.shopping.list.capitan.ui.view.TintableImageView;

import java.util.List;

public class ChooseCategoryAdapter extends BaseAdapter {

	private final Context context;
	private final List<Category> categories;
	private final Product product;

	public ChooseCategoryAdapter(@NonNull Context context, @NonNull Product product) {
		this.context = context;
		this.product = product;
		// Loaded once, so categories added or renamed later do not appear until a new adapter is
		// built.
		this.categories = new Select().from(Category.class).orderBy("_Name ASC").execute();
	}


	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the category's row id, so it stays tied to the category rather than its
		// position.
		return categories.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled. Both images have their visibility set on every call, so a reused row
		// never keeps the previous row's marker.
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_dialog_choose_category, parent, false);
		}

		final int color = categories.get(position).getIntegerColor();
		// INVISIBLE rather than GONE keeps the hidden image's space, so names stay aligned
		// whichever image shows.
		final boolean isCurrentProduct = product.categoryId.equals(categories.get(position)._id);
		convertView.findViewById(R.id.imgCurrentCategory).setVisibility(isCurrentProduct ? View.VISIBLE : View.INVISIBLE);
		convertView.findViewById(R.id.imgCategoryColor).setVisibility(isCurrentProduct ? View.INVISIBLE : View.VISIBLE);
		((TintableImageView) convertView.findViewById(R.id.imgCurrentCategory)).setColorFilter(color);
		((TextView) convertView.findViewById(R.id.textName)).setText(categories.get(position).name);
		((CircleView) convertView.findViewById(R.id.imgCategoryColor)).setFillColor(color);

		return convertView;
	}
}
