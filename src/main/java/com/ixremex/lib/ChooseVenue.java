package com.ixremex.lib;

import android.content.Context;
import android.view.View;

// The venue / event background chooser of NewEventActivity and CreateNewEventActivity:
// FinderProfile with search_venue set, its rows sending the chosen item (100) to the host
public class ChooseVenue extends FinderProfile {

	public ChooseVenue(Context context2, View lo, String userid2, String n_svr) {
		super(context2, lo, userid2, n_svr);
	}
}
