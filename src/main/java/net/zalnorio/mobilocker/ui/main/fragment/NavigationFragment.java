package net.zalnorio.mobilocker.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;

/**
 * The navigation drawer: a list of screens and three buttons (sync, share, rate), all passed to
 * the activity's NavigationListener.
 */
public class NavigationFragment extends Fragment {

    public interface NavigationListener {
        /**
         * @param type the NavigationElement type chosen
         * @return true when the drawer should close (the screen changes once it has closed)
         */
        boolean onNavigationElementSelected(int type);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onRemoteSyncButton();

        void onShareButton();

        void onRateButton();
    }

    private NavigationListener listener;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;
    private final List<NavigationElement> elements = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (NavigationListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);

        addElement(NavigationElement.TYPE_STATUS, R.string.nav_status);
        addElement(NavigationElement.TYPE_APPS, R.string.nav_apps);
        addElement(NavigationElement.TYPE_CHANGE, R.string.nav_change_password);
        addElement(NavigationElement.TYPE_SETTINGS, R.string.nav_settings);
        addElement(NavigationElement.TYPE_STATISTICS, R.string.nav_statistics);
        addElement(NavigationElement.TYPE_REQUEST_UNBLOCK, R.string.nav_request_unblock);
        addElement(NavigationElement.TYPE_VPN_SETTINGS, R.string.nav_filter_control);

        List<String> titles = new ArrayList<>();
        for (NavigationElement element : elements) {
            titles.add(getString(element.title));
        }
        ListView listView = view.findViewById(R.id.navigation_list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (listener.onNavigationElementSelected(elements.get(position).type) && drawerLayout != null) {
                drawerLayout.closeDrawer(fragmentContainerView);
            }
        });

        view.findViewById(R.id.nav_remote_sync_button).setOnClickListener(v -> listener.onRemoteSyncButton());
        view.findViewById(R.id.nav_share_button).setOnClickListener(v -> listener.onShareButton());
        view.findViewById(R.id.nav_rate_button).setOnClickListener(v -> listener.onRateButton());

        setHasOptionsMenu(true);
        return view;
    }

    private void addElement(int type, int title) {
        NavigationElement element = new NavigationElement();
        element.type = type;
        element.title = title;
        elements.add(element);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        fragmentContainerView = getActivity().findViewById(fragmentId);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
        }

        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                listener.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                listener.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.post(() -> drawerToggle.syncState());
    }

    public void open() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(fragmentContainerView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
