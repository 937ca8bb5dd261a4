/*
 * Maps the main pager's positions to new fragment instances and their tab titles. TITLES sets both
 * the page count and the title order.
 */
package app.widgets;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.lottery.Max3DFragment;
import app.lottery.power.PowerFragment;
import app.mega.MegaFragment;
import app.model.TicketsFragment;

/**
 * The main pager's pages, with the titles the TabLayout shows.
 */
public class MenuAdapter extends FragmentPagerAdapter {
	public static final String[] TITLES = {"Mega 6/45", "Power 6/55", "Max 3D", "Max 3D Pro", "Vé của tôi"};

	public MenuAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions follow TITLES. Position 3 is the Max3DFragment of the ticket package, a
		// different class from the one at 2, and any position from 4 up gets the tickets tab.
		switch (position) {
		case 0:
			return new MegaFragment();
		case 1:
			return new PowerFragment();
		case 2:
			return new Max3DFragment();
		case 3:
			return new app.lottery.ticket.Max3DFragment();
		default:
			return new TicketsFragment();
		}
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The position must be below TITLES.length or the array access throws.
		return TITLES[position];
	}
}
