/*
 * A dialog with two linked vertical wheels for choosing a province and then one of its cities from
 * a City list passed in the arguments. newInstance packs the list and the previous Hometown into
 * arguments, onAttach reads them back, and onCreateDialog calls initData to flatten the list into
 * parallel province and city data and preselect the old location before wiring the wheels. While
 * the province wheel scrolls, mProvinceScrolling holds back city updates, and the city wheel is
 * rebuilt when scrolling finishes. OK and Cancel report to the host activity only if it implements
 * OnLocationSelectedListener, and both pass the old Hometown.
 */
package qsbk.app.ye.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.AbstractWheelView;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.City;

public class SelectLocationDialogFragment extends DialogFragment {
	/**
	 * Static, so every instance shares it; each onAttach that finds arguments replaces it, and
	 * initData reads it.
	 */
	private static ArrayList<City> mCityList;

	private List<String> mDataOfProvince;
	/**
	 * Parallel to mDataOfProvince: entry i holds the city names of province i.
	 */
	private List<String[]> mDataOfCity;
	/**
	 * These two indices are what the OK button reads to build the chosen Hometown.
	 */
	private int mActiveProvinceIndex = 0;
	private int mActiveCityIndex = 0;

	private OnLocationSelectedListener mOnLocationSelectedListener;
	/**
	 * True from the start of a province-wheel scroll until it finishes; the city and province
	 * change listeners ignore changes while it is set.
	 */
	private boolean mProvinceScrolling = false;
	private Hometown mOldLocation;

	private WheelVerticalView mProvince;
	private WheelVerticalView mCity;
	private int textSize = 17;
	public static final String KEY_HOMETOWN = "hometown";
	public static final String KEY_LOCATION = "location";

	/**
	 * settedHometown may be null, in which case initData finds nothing to preselect and both
	 * wheels start at index 0.
	 */
	public static SelectLocationDialogFragment newInstance(ArrayList<City> cityList,
			Hometown settedHometown) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_LOCATION, cityList);
		bundle.putParcelable(KEY_HOMETOWN, settedHometown);
		SelectLocationDialogFragment fragment = new SelectLocationDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this interface on the activity the listener stays null and the buttons report
		// nothing.
		if (activity instanceof OnLocationSelectedListener)
			mOnLocationSelectedListener = (OnLocationSelectedListener) activity;

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mOldLocation = bundle.getParcelable(KEY_HOMETOWN);
			mCityList = (ArrayList<City>) bundle.getSerializable(KEY_LOCATION);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();

		// Must run before the wheels are built, because it fills the province and city data and
		// the active indices used below; mCityList must already be set by onAttach.
		initData();

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.dialog_select_location, null);
		contentView.setMinimumHeight(400);
		mProvince = (WheelVerticalView) contentView.findViewById(R.id.province);
		mProvince.setVisibleItems(5);

		mCity = (WheelVerticalView) contentView.findViewById(R.id.city);
		mCity.setVisibleItems(5);
		mCity.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				// During a province scroll the city index is left at the 0 set in
				// onScrollingStarted rather than following the city wheel.
				if (!mProvinceScrolling)
					mActiveCityIndex = newValue;
			}
		});

		//init city array
		updateCities(mCity, mActiveProvinceIndex);
		// updateCities always puts the city wheel at item 0, so a nonzero city index restored by
		// initData has to be applied after it.
		if (mActiveCityIndex != 0)
			mCity.setCurrentItem(mActiveCityIndex);
		ListWheelTextAdapter<String> provinceAdapter = new ListWheelTextAdapter<String>(context,
				mDataOfProvince);
		// Only on API level 10 and below is the wheel text set to white.
		if (!post_GINGERBREAD_MR1())
			provinceAdapter.setTextColor(Color.WHITE);
		provinceAdapter.setTextSize(textSize);
		mProvince.setViewAdapter(provinceAdapter);
		mProvince.setCurrentItem(mActiveProvinceIndex);

		// Add listeners
		mProvince.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				// A change outside a scroll, such as a tap, rebuilds the cities at once; during a
				// scroll the rebuild waits for onScrollingFinished.
				if (!mProvinceScrolling)
					updateCities(mCity, newValue);
			}
		});
		mProvince.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				// Resetting the city index here matches updateCities, which puts the city wheel
				// back at item 0 for the new province.
				mActiveCityIndex = 0;
				mProvinceScrolling = true;
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				mProvinceScrolling = false;
				updateCities(mCity, wheel.getCurrentItem());
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.user_select_location)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, with province index 2 and city index 3 this reads
						// mDataOfProvince.get(2) and mDataOfCity.get(2)[3]; the active province's
						// city array must therefore be nonempty.
						Hometown newHometown = new Hometown(mDataOfProvince.get(mActiveProvinceIndex),
								mDataOfCity.get(mActiveProvinceIndex)[mActiveCityIndex]);
						if (mOnLocationSelectedListener != null)
							mOnLocationSelectedListener.onSelected(mOldLocation, newHometown);
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mOnLocationSelectedListener != null)
							mOnLocationSelectedListener.onCancel(mOldLocation);
					}
				}).setView(contentView);
		return builder.create();
	}

	/**
	 * Marks the province as active, swaps in its city array and jumps to the first city without
	 * animation. provinceIndex must be a valid index into mDataOfCity.
	 */
	private void updateCities(AbstractWheelView city, int provinceIndex) {
		// Updating the active province here is what keeps the OK button in step with the city list
		// just shown.
		mActiveProvinceIndex = provinceIndex;
		ArrayWheelAdapter<String> cityAdapter = new ArrayWheelAdapter<String>(this.getActivity(),
				mDataOfCity.get(provinceIndex));
		if (!post_GINGERBREAD_MR1())
			cityAdapter.setTextColor(Color.WHITE);
		cityAdapter.setTextSize(textSize);
		city.setViewAdapter(cityAdapter);
		city.setCurrentItem(0, false);
	}

	/**
	 * True only above API level 10 (GINGERBREAD_MR1).
	 */
	private final static boolean post_GINGERBREAD_MR1() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * Builds both lists in mCityList order, then looks up the old location to set the starting
	 * province and city indices.
	 */
	private void initData() {
		int provinceCount = mCityList.size();
		mDataOfProvince = new LinkedList<String>();
		mDataOfCity = new LinkedList<String[]>();
		String settedProvince = mOldLocation != null ? mOldLocation.getProvince()
				: null;
		// A null or empty old province means no province can match, so both indices keep their
		// current values.
		boolean isProvinceSetted = !TextUtils.isEmpty(settedProvince);

		// cities of the previously selected province, if any
		String[] cityArr = null;
		for (City tmpCityGroup : mCityList) {
			mDataOfProvince.add(tmpCityGroup.province);
			String[] tmpArr = new String[tmpCityGroup.city.size()];
			// toArray fills tmpArr itself because it is exactly the right size, so cityArr below
			// refers to the same array stored in mDataOfCity.
			mDataOfCity.add(tmpCityGroup.city.toArray(tmpArr));

			// With repeated province names, the last match supplies cityArr.
			if (isProvinceSetted && settedProvince.equals(tmpCityGroup.province))
				cityArr = tmpArr;
		}

		// Returns early when there is no old location or its province was not found, leaving both
		// indices unchanged.
		if (mOldLocation == null || cityArr == null)
			return;
		int tmpL = cityArr.length;
		for (int i = 0; i < tmpL; i++) {
			// If no city matches, mActiveCityIndex keeps its previous value.
			if (cityArr[i].equals(mOldLocation.city)) {
				mActiveCityIndex = i;
				break;
			}
		}

		// Takes the first province whose name equals the old one.
		for (int i = 0; i < provinceCount; i++) {
			if (mDataOfProvince.get(i).equals(mOldLocation.province)) {
				mActiveProvinceIndex = i;
				break;
			}
		}
	}

	/**
	 * Parcelable province and city pair; writeToParcel and the Parcel constructor must keep the
	 * same field order, province first.
	 */
	public static final class Hometown implements Parcelable {
		private Hometown(Parcel in) {
			this.province = in.readString();
			this.city = in.readString();
		}

		public Hometown() {
		};

		public Hometown(String province, String city) {
			this.province = province;
			this.city = city;
		}

		private String province;
		private String city;

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.province);
			dest.writeString(this.city);
		}

		public static final Creator<Hometown> CREATOR = new Creator<Hometown>() {
			@Override
			public Hometown createFromParcel(Parcel source) {
				return new Hometown(source);
			}

			@Override
			public Hometown[] newArray(int size) {
				return new Hometown[size];
			}
		};

		@Override
		public String toString() {
			return "Hometown [province=" + province + ", city=" + city + "]";
		}
	}

	/**
	 * onCancel receives the location the dialog opened with, which may be null; onSelected
	 * receives it together with the new choice.
	 */
	public interface OnLocationSelectedListener {
		void onCancel(Hometown old);

		void onSelected(Hometown old, Hometown selected);
	}

	/**
	 * Wheel adapter over a List that shows CharSequence items as they are and calls toString on
	 * anything else; an index out of range yields null text.
	 */
	public static final class ListWheelTextAdapter<T> extends AbstractWheelTextAdapter {

		// Scrolling items
		private List<T> items;

		/**
		 * Constructor
		 */
		public ListWheelTextAdapter(Context context, List<T> items) {
			super(context);
			this.items = items;
		}

		@Override
		public CharSequence getItemText(int index) {
			CharSequence item = null;
			if (index >= 0 && index < items.size()) {
				T object = items.get(index);
				if (object instanceof CharSequence) {
					item = (CharSequence) object;
				} else {
					item = object.toString();
				}
			}
			return item;
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

	}
}
