/*
 * Shows one list in a dialog and reports each tap to the host activity, which must implement
 * SelectorModeDialogListener because onAttach casts the context to it. The "type" argument picks
 * the list in onCreateView. The dialog does not dismiss itself on a tap, so the host decides what
 * follows from the returned Bundle.
 */
package com.example.meditech.eVisit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * The selector's picker: the main list of modes, or the list of states, provinces or countries
 * named by the "type" argument. A choice goes back to the activity as a Bundle with "type",
 * "choice" (the shown name) and, for the place lists, "abbr".
 */
public class SelectorModeDialogFragment extends DialogFragment {

	public interface SelectorModeDialogListener {
		void dialogOnClick(SelectorModeDialogFragment sp, Bundle b);
	}

	/**
	 * Boxed, so it is null until something sets it; this class only ever sets it, to false, on
	 * dismiss.
	 */
	public Boolean mDialogShowing;

	private SelectorModeDialogListener mListener;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Throws ClassCastException when the host does not implement the listener.
		mListener = (SelectorModeDialogListener) context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_selector_mode, container, false);
		// A missing argument, or any type other than the three place-list strings, leaves the main
		// mode list with no abbreviations.
		final String type = requireArguments().getString("type", "main");
		int names = R.array.selector_modes;
		int abbrs = 0;
		if (type.equals(getString(R.string.portals_by_state))) {
			names = R.array.states;
			abbrs = R.array.states_abbr;
		} else if (type.equals(getString(R.string.portals_by_province))) {
			names = R.array.provinces;
			abbrs = R.array.provinces_abbr;
		} else if (type.equals(getString(R.string.portals_by_other_country))) {
			names = R.array.countries;
			abbrs = R.array.countries_abbr;
		}
		final String[] choices = getResources().getStringArray(names);
		// An abbrs of 0 marks the main list, which gets no abbreviations, the select_portal title
		// and no back button; a place list is titled with its own type string.
		final String[] abbreviations = (abbrs == 0) ? null : getResources().getStringArray(abbrs);

		((TextView) view.findViewById(R.id.dialog_title)).setText(abbrs == 0 ? getString(R.string.select_portal) : type);
		view.findViewById(R.id.dialog_back).setVisibility(abbrs == 0 ? View.GONE : View.VISIBLE);

		ListView list = view.findViewById(R.id.dialog_list);
		list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, choices));
		list.setOnItemClickListener((parent, item, position, id) -> {
			Bundle b = new Bundle();
			b.putString("type", type);
			// Names and abbreviations are read at the same position, so each pair of arrays must
			// list places in the same order and count.
			b.putString("choice", choices[position]);
			if (abbreviations != null) {
				b.putString("abbr", abbreviations[position]);
			}
			mListener.dialogOnClick(this, b);
		});
		return view;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		mDialogShowing = false;
		super.onDismiss(dialog);
	}
}
