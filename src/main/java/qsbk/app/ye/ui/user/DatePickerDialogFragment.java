/*
 * Wraps a system DatePickerDialog in a DialogFragment that is configured through chained setters
 * before it is shown. onCreateDialog opens on the initial time, or on today when none was set, and
 * applies the maximum date when one is given. The chosen date is passed on to the listener set
 * through setDateSetListener.
 */
package qsbk.app.ye.ui.user;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期选择器
 */
public class DatePickerDialogFragment  extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private DatePickerDialog.OnDateSetListener mOnDateSetListener;
    /**
     * For both times, -1 means not set; set values are epoch milliseconds.
     */
    private long mInitTime = -1L;
    private long mMaxDate = -1L;

    public DatePickerDialogFragment setDateSetListener(DatePickerDialog.OnDateSetListener listener){
        mOnDateSetListener=listener;
        return this;
    }

    /**
     * Epoch milliseconds, read in the device's default time zone to pick the opening day.
     */
    public DatePickerDialogFragment setInitialTime(long milliseconds){
        mInitTime = milliseconds;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker the system recreates has lost its listener and both times, so it closes; the
        // host shows a new one when the user asks again.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // With no listener, the chosen date is dropped.
        if(mOnDateSetListener!=null){
            mOnDateSetListener.onDateSet(view,year,monthOfYear,dayOfMonth);
        }
    }

    /**
     * 设置最大显示时间，例如用户的生日一定不大于现在，所以最大显示时间不应该超过现在的时间，该设置只在API版本V11以上生效。
     * @param milliseconds 最大显示时间
     */
    public DatePickerDialogFragment setMaxDate(long milliseconds){
        mMaxDate = milliseconds;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        if(mInitTime!=-1){
            Date date=new Date(mInitTime);
            calendar.setTime(date);
        }
        // MONTH is zero-based, which is the form DatePickerDialog expects, so it is passed
        // unchanged.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // 默认使用当前日期，设置了初始时间时使用初始时间
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),this, year, month, day) {
            // 不调用super.onStop()
            @Override
            protected void onStop() {
            }

        };
        if(mMaxDate!=-1L){
            setMaxDate(dialog,mMaxDate);
        }
        return dialog;

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setMaxDate(DatePickerDialog datePickerDialog, long maxDate){
        // Below API 11 the maximum date is not applied, and any date can be picked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePickerDialog.getDatePicker().setMaxDate(maxDate);
        }
    }
}
