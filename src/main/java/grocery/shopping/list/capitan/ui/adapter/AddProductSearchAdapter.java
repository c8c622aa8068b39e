/*
 * Supplies search suggestions for adding a product. onQueryChange rebuilds productList from
 * ProductDefault queries. When the top result does not match the typed text, it puts an unsaved
 * custom product first so the text itself can be added, and isFirstProductNew marks that row.
 * Binding bolds the typed prefix and picks a history or search icon. It forwards row taps to
 * OnAddProduct, and taps on the last row's bottom shadow to OnClose.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.ui.adapter.holder.SearchProductHolder;

import java.util.ArrayList;
import java.util.List;

public class AddProductSearchAdapter extends RecyclerView.Adapter<SearchProductHolder> {
	private static final String TAG = AddProductSearchAdapter.class.getSimpleName();

	public interface OnClose {
		void onClose();
	}

	public interface OnAddProduct {
		void onAddProduct(ProductDefault product, boolean isNewProduct);
	}

	private List<ProductDefault> productList = new ArrayList<>();
	private boolean isFirstProductNew;
	/**
	 * Set only by onQueryChange; rows exist only after that call, so binding never sees it null.
	 */
	private String searchQuery;
	private final OnAddProduct onAddProduct;
	private OnClose onClose;


	public AddProductSearchAdapter(OnAddProduct onAddProduct) {
		this.onAddProduct = onAddProduct;
	}

	@Override
	public SearchProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_product_search_suggestion, parent, false);
		return new SearchProductHolder(v);
	}

	@Override
	public void onBindViewHolder(SearchProductHolder holder, int position) {
		final boolean isNewProduct = isNewProduct(position);
		final ProductDefault product     = getProduct(position);

		final String name           = product.name;

		String       highLightedString = name;


		// Bolds the first searchQuery.length() characters on the assumption that each shown name
		// begins with the query: query "mi" and name "milk" give <b>mi</b>lk.
		if (!searchQuery.isEmpty()) {
			highLightedString = "<b>" +
					product.name.substring(0, searchQuery.length()) +
					"</b>" +
					product.name.substring(searchQuery.length(), product.name.length());
		}

		// Only the last row shows the bottom shadow, which acts as the close button wired below.
		final boolean isLastItem = position == getItemCount() - 1;
		holder.bottomShadow.setVisibility(isLastItem ? View.VISIBLE : View.GONE);
		holder.textView.setText(Html.fromHtml(highLightedString));
		// INVISIBLE keeps the icon's space. The typed-text row shows neither icon, a positive
		// weight gets the history icon, and weight 0 gets the search icon.
		holder.historyIcon.setVisibility(!isNewProduct && product.weight > 0 ? View.VISIBLE : View.INVISIBLE);
		holder.searchIcon.setVisibility(!isNewProduct && product.weight == 0  ? View.VISIBLE : View.INVISIBLE);

		holder.clickableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onAddProduct != null) {
					onAddProduct.onAddProduct(product, isNewProduct);
				}
			}
		});
		holder.bottomShadow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClose != null) {
					onClose.onClose();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return productList.size();
	}

	public void onQueryChange(String newQuery) {
		Log.i(TAG, "onQueryChange: " + newQuery);
		if (newQuery.isEmpty()) {

			// Empty query: popular products, or everything matched by "" when there are none, with
			// no custom row.
			productList = ProductDefault.getPopularProducts();
			if(productList.isEmpty()) {
				productList = ProductDefault.searchByQuery("");
			}
			isFirstProductNew = false;
		}
		else {
			productList = ProductDefault.searchByQuery(newQuery);
			isFirstProductNew = false;

			// Only the top result is compared, ignoring case: query "milk" with first result "Milk
			// chocolate" does not match, so a custom "milk" row goes in at position 0.
			boolean equalName = productList.isEmpty() ?
					false :
					Strings.nullToEmpty(productList.get(0).name).toLowerCase().equals(newQuery.toLowerCase());

			if (!equalName) {
				ProductDefault productDefault = new ProductDefault();
				productDefault.name = newQuery;
				productDefault.custom = true;
				productDefault.categoryId = Category.OTHER_CATEGORY_ID;
				productList.add(0, productDefault);
				isFirstProductNew = true;
			}

		}

		searchQuery = newQuery;

		notifyDataSetChanged();
	}

	public void clear() {
		Log.i(TAG, "clear");
		// searchQuery and isFirstProductNew keep their values until the next onQueryChange.
		productList = new ArrayList<>();
		notifyDataSetChanged();
	}

	public ProductDefault getProduct(int position) {
		return productList.get(position);
	}

	public boolean isNewProduct(int position) {
		// Only row 0 can be the custom product, and only after a query that inserted it.
		return position == 0 && isFirstProductNew;
	}

	public void setOnClose(OnClose onClose) {
		this.onClose = onClose;
	}

	public OnAddProduct getOnAddProduct() {
		return onAddProduct;
	}
}
