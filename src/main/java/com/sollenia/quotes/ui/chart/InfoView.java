/*
 * Info panel for one data point: a date line and a single value row colored with the series color,
 * both inflated from layouts. setData must come first: it stores the series, builds a locale-aware
 * date format with or without a time part, and recreates the value row. setDataIndex then fills
 * both texts for one index.
 */
package com.sollenia.quotes.ui.chart;

import android.content.Context;
import android.icu.text.DateTimePatternGenerator;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;

import com.sollenia.quotes.R;

import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class InfoView extends FrameLayout {

	private TextView dateTextView;
	private TextView valueTextView;

	private ChartData data;
	private DateFormat dateFormat;

	public InfoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private String formatDate(long timeInMillis, DateTimeZone zone) {
		MutableDateTime date = new MutableDateTime(timeInMillis, DateTimeZone.UTC);
		date.setZone(zone);
		return dateFormat.format(date.toDate());
	}

	private void initViews(Context context) {
		LayoutInflater.from(context)
		              .inflate(R.layout.chart_info, this, true);

		dateTextView = (TextView) findViewById(R.id.dateTextView);
	}

	private void addValueItem() {
		ViewGroup itemsParent = (ViewGroup) findViewById(R.id.itemsParent);
		// Cleared first, so repeated setData calls leave exactly one row.
		itemsParent.removeAllViews();

		View view = LayoutInflater.from(getContext()).inflate(R.layout.chart_info_item, itemsParent, false);
		itemsParent.addView(view);

		TextView valueTextView = (TextView) view.findViewById(R.id.valueTextView);
		// Kept in a field, since setDataIndex writes the value here.
		valueTextView.setTextColor(data.color);

		this.valueTextView = valueTextView;
	}

	public void setData(ChartData data) {
		this.data = data;

		Locale locale = LocaleListCompat.getDefault().get(0);

		String pattern = this.data.unit.isDateOnly() ? "EEE, MMM d" : "EEE, MMM d HH:mm";
		// From API 24 on, the ICU generator arranges the same fields in the locale's preferred
		// order; older versions keep the fixed pattern above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String skeleton = this.data.unit.isDateOnly() ? "EEEMMMd" : "EEEMMMdHH:mm";
			pattern = DateTimePatternGenerator.getInstance(locale)
			                                  .getBestPattern(skeleton);
		}

		dateFormat = new SimpleDateFormat(pattern, locale);

		addValueItem();
	}

	public void setDataIndex(int index) {
		// index must be valid in both times and values of the current data, and setData must have
		// run, or dateFormat and valueTextView are still null.
		dateTextView.setText(formatDate(data.times[index], data.unit.getSource().getTimeZone()));

		valueTextView.setText(
				getContext().getString(
						R.string.chart_info_view_price,
						data.unit.formatValue(null, data.values[index]),
						data.label));
	}
}
