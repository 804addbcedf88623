/*
 * Shows each saved route as a list row with its name, its distance in the route manager's
 * long-distance unit and its formatted duration. Tapping a row's edit icon toggles the
 * adapter-wide selection. The selected row alone reveals rename and delete buttons. Those buttons
 * open dialogs, and only the confirmed or entered result reaches RouteManager, after which the
 * list is redrawn. Row colors come from the "selectedColor" preference on every bind.
 */
package com.quanolia.compass.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.anasun.compass.R;
import com.quanolia.compass.core.Dialogs;
import com.quanolia.compass.core.DurationFormatter;
import com.quanolia.compass.core.Prefs;
import com.quanolia.compass.core.ResultCallback;
import com.quanolia.compass.core.RouteManager;
import com.quanolia.compass.database.model.Route;
import com.quanolia.compass.units.Distance;

import java.text.DecimalFormat;
import java.util.List;

public class LibraryAdapter extends ArrayAdapter<Route> {

    /**
     * Pads to at least four integer digits and rounds to one decimal, so 12.34 becomes "0012.3"
     * and 12345.67 becomes "12345.7".
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("0000.0");
    private final LayoutInflater inflater;
    /**
     * The one route whose button panel is shown, or null for none; it is matched by reference in
     * getView and cleared after a rename.
     */
    Route selectedItem;
    public LibraryAdapter(Context context, List<Route> routes) {
        super(context, R.layout.library_item_row, routes);

        // The constructor casts the context, so it must be an Activity or construction throws
        // ClassCastException.
        Activity activity = (Activity) context;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView = convertView;
        // A fresh row has its child views looked up once and stored in the tag; recycled rows
        // reuse that holder instead of searching again.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.library_item_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.buttonsLayout = rowView.findViewById(R.id.libraryButtonsLayout);
            viewHolder.renameButton = rowView.findViewById(R.id.libraryRenameButton);
            viewHolder.deleteButton = rowView.findViewById(R.id.libraryDeleteButton);
            viewHolder.nameView = rowView.findViewById(R.id.libraryItemNameTextView);
            viewHolder.durationTitleView = rowView.findViewById(R.id.libraryItemDurationTitleView);
            viewHolder.durationView = rowView.findViewById(R.id.libraryItemDurationTextView);
            viewHolder.distanceTitleView = rowView.findViewById(R.id.libraryItemDistanceTitleView);
            viewHolder.distanceView = rowView.findViewById(R.id.libraryItemDistanceTextView);
            viewHolder.editButton = rowView.findViewById(R.id.editButton);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Route route = getItem(position);
        final RouteManager routeManager = RouteManager.getInstance();

        // The distance is converted into the long unit so the number and the label on the next
        // lines agree.
        Distance.DistanceUnit distanceUnit = routeManager.getLongDistanceUnit();
        double distance = route.getDistance().convertTo(distanceUnit);

        viewHolder.nameView.setText(route.getName());
        // For example, 3.26 in the long unit shows as "0003.3" followed by that unit's label.
        viewHolder.distanceView.setText(String.format("%s %s", LibraryAdapter.distanceFormat.format(distance), distanceUnit.getLabel()));
        viewHolder.durationView.setText(DurationFormatter.formatDuration(route.getDuration()));
        // Because rows are recycled, visibility must be set in both branches or a reused row could
        // keep another route's open panel.
        if (route == selectedItem) {
            viewHolder.buttonsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.buttonsLayout.setVisibility(View.GONE);
    }

        // New listeners are attached on every bind so a recycled row acts on the route it now
        // shows, not the one it showed before.
        viewHolder.renameButton.setOnClickListener(new RenameClickListener(this, route, routeManager));
        viewHolder.deleteButton.setOnClickListener(new DeleteClickListener(this, routeManager, route));
        // Toggles the rename/delete buttons for this row
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When any route is already selected, tapping any edit icon only clears the
                // selection; it does not switch to this route, which needs a second tap.
                if(selectedItem==null) {
                    selectedItem = route;
                }
                else {
                    selectedItem = null;
                }
                // Redrawing every row collapses the previously open panel and opens the new one.
                notifyDataSetChanged();
            }
        });

        // Row colors follow the selected color scheme
        int selectedColor = Prefs.getInt(this.getContext(), "selectedColor", 0);
        // Value 1 and value 2 pick their own schemes, and 0 (the default when unset) or any other
        // value falls to the default branch.
        int textColor;
        int titleColor;
        switch (selectedColor) {
            case 1:
                textColor = Color.parseColor("#c5c5c5");
                titleColor = Color.parseColor("#6a6a6a");
                rowView.setBackgroundColor(Color.parseColor("#000000"));
                viewHolder.editButton.setColorFilter(Color.parseColor("#4d4d4d"));
                break;
            case 2:
                textColor = Color.parseColor("#ffffff");
                titleColor = Color.parseColor("#a8ff69");
                rowView.setBackgroundColor(Color.parseColor("#3c5c00"));
                viewHolder.editButton.setColorFilter(Color.parseColor("#527c00"));
                break;
            default:
                textColor = Color.parseColor("#b6c9d6");
                titleColor = Color.parseColor("#6c7e8a");
                rowView.setBackgroundColor(Color.parseColor("#10212d"));
                viewHolder.editButton.setColorFilter(Color.parseColor("#3a4370"));
                break;
        }
        // Text colors are set on every bind because the preference may have changed since a
        // recycled row was last colored.
        viewHolder.nameView.setTextColor(textColor);
        viewHolder.durationTitleView.setTextColor(titleColor);
        viewHolder.durationView.setTextColor(textColor);
        viewHolder.distanceTitleView.setTextColor(titleColor);
        viewHolder.distanceView.setTextColor(textColor);

        return rowView;
    }

    /**
     * Caches one row's child views so getView avoids a findViewById call per field on each bind.
     */
    private static class ViewHolder {
        View buttonsLayout;
        Button renameButton;
        Button deleteButton;
        TextView nameView;
        TextView durationTitleView;
        TextView durationView;
        TextView distanceTitleView;
        TextView distanceView;
        ImageView editButton;
    }

    /**
     * Captures the adapter, manager and route at bind time; a click only asks for confirmation,
     * and deletion waits for the dialog callback.
     */
    private static class DeleteClickListener implements View.OnClickListener {
        final LibraryAdapter adapter;
        final RouteManager routeManager;
        final Route route;

        DeleteClickListener(LibraryAdapter adapter, RouteManager routeManager, Route route) {
            this.adapter = adapter;
            this.routeManager = routeManager;
            this.route = route;
        }

        @Override
        public void onClick(View v) {
            Dialogs.confirmDelete(adapter.getContext(), new DeleteConfirmListener(this));
        }

        private static class DeleteConfirmListener implements DialogInterface.OnClickListener {
            final DeleteClickListener listener;

            DeleteConfirmListener(DeleteClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The adapter context is passed to deleteRoute, and then all rows are redrawn to
                // reflect the change.
                listener.routeManager.deleteRoute(listener.adapter.getContext(), listener.route);
                listener.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens a text prompt titled "Rename", prefilled with the route's current name.
     */
    private static class RenameClickListener implements View.OnClickListener {
        final LibraryAdapter adapter;
        final Route route;
        final RouteManager routeManager;

        RenameClickListener(LibraryAdapter adapter, Route route, RouteManager routeManager) {
            this.adapter = adapter;
            this.route = route;
            this.routeManager = routeManager;
        }

        @Override
        public void onClick(View v) {
            Dialogs.promptText(adapter.getContext(), "Rename", route.getName(), new RenameCallback(this));
        }

        private static class RenameCallback implements ResultCallback<String> {
            final RenameClickListener listener;

            RenameCallback(RenameClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onResult(String result) {
                // The entered text is passed to renameRoute as received. The selection is then
                // cleared so the button panel closes when the list redraws.
                listener.routeManager.renameRoute(listener.adapter.getContext(), listener.route, result);
                listener.adapter.selectedItem=null;
                listener.adapter.notifyDataSetChanged();
            }
        }
    }
}
