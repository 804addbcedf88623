/*
 * A layout that lists saved routes through LibraryAdapter and opens LibraryItemActivity for the
 * route tapped, passing its id. The list re-renders on an explicit refresh and whenever the view
 * is made visible.
 */
package com.quanolia.compass.library;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.anasun.compass.R;
import com.quanolia.compass.activity.LibraryItemActivity;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.database.model.Route;

public class LibraryView extends RelativeLayout {

    private ListView listView;
    private LibraryAdapter adapter;

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.library_view, this);

        // The layout editor preview stops here, so no route data or adapter is created for it.
        if (isInEditMode()) {
            return;
        }

        listView = findViewById(R.id.libraryListView);

        RouteManager routeManager = RouteManager.getInstance();
        // LibraryAdapter casts its context to Activity, so this view must be inflated with an
        // Activity context.
        adapter = new LibraryAdapter(getContext(), routeManager.getSavedRoutes());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Route selectedRoute = adapter.getItem(position);

                Intent intent = new Intent(getContext(), LibraryItemActivity.class);
                // The route is identified to the next screen by its id under the "routeId" key,
                // not passed as an object.
                intent.putExtra("routeId", selectedRoute.getId());
                getContext().startActivity(intent);
            }
        });

        // The empty-state text is shown instead of the list while the adapter has no routes.
        listView.setEmptyView(findViewById(R.id.libraryEmptyTextView));
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setVisibility(int visibility) {
        // Becoming visible redraws the rows so changes made while the library was hidden appear.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            adapter.notifyDataSetChanged();
        }
    }
}
