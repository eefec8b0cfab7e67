/*
 * Carries one reservation's eighteen text fields across a Parcel to the detail screen.
 * writeToParcel and the Parcel constructor share one fixed field order, bookingId first and
 * isHistory last, and CREATOR rebuilds the object from it. getDate and getTime return the schedule
 * date and time under the same names AppointmentData uses for its own date and time.
 */
package app.fragments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reservation of alodokter/api_list_reservation.php "schedule", passed to the detail screen
 * as a Parcelable extra.
 */
public class AppointmentData2 implements Parcelable {

    /**
     * All values stay as the strings they were given, including price and isHistory. Nothing here
     * parses or validates them, so a null from the sender is carried through as null.
     */
    private String bookingId;
    private String status;
    private String hospitalId;
    private String hospitalName;
    private String doctorId;
    private String doctorName;
    private String price;
    private String paymentMethod;
    private String scheduleId;
    private String scheduleDate;
    private String scheduleTime;
    private String idNumber;
    private String patientName;
    private String user;
    private String email;
    private String phone;
    private String address;
    private String isHistory;

    public AppointmentData2(String bookingId, String status, String hospitalId, String hospitalName, String doctorId, String doctorName, String price, String paymentMethod, String scheduleId, String scheduleDate, String scheduleTime, String idNumber, String patientName, String user, String email, String phone, String address, String isHistory) {
        this.bookingId = bookingId;
        this.status = status;
        this.hospitalId = hospitalId;
        this.hospitalName = hospitalName;
        this.doctorId = doctorId;
        this.doctorName = doctorName;
        this.price = price;
        this.paymentMethod = paymentMethod;
        this.scheduleId = scheduleId;
        this.scheduleDate = scheduleDate;
        this.scheduleTime = scheduleTime;
        this.idNumber = idNumber;
        this.patientName = patientName;
        this.user = user;
        this.email = email;
        this.phone = phone;
        this.address = address;
        this.isHistory = isHistory;
    }

    /**
     * The eighteen readString calls run left to right and fill the constructor parameters in
     * order, which makes the write order in writeToParcel the contract. A field added or moved in
     * one place but not the other shifts every later value by one slot.
     */
    protected AppointmentData2(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<AppointmentData2> CREATOR = new Creator<AppointmentData2>() {
        @Override
        public AppointmentData2 createFromParcel(Parcel in) {
            return new AppointmentData2(in);
        }

        @Override
        public AppointmentData2[] newArray(int size) {
            return new AppointmentData2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in constructor order. Because every field is a string, a mismatch with the
        // reading side misaligns the later fields without failing.
        dest.writeString(bookingId);
        dest.writeString(status);
        dest.writeString(hospitalId);
        dest.writeString(hospitalName);
        dest.writeString(doctorId);
        dest.writeString(doctorName);
        dest.writeString(price);
        dest.writeString(paymentMethod);
        dest.writeString(scheduleId);
        dest.writeString(scheduleDate);
        dest.writeString(scheduleTime);
        dest.writeString(idNumber);
        dest.writeString(patientName);
        dest.writeString(user);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(isHistory);
    }

    public String getBookingId() {
        return bookingId;
    }

    /** booking_status. */
    public String getStatus() {
        return status;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getScheduleDate() {
        return scheduleDate;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    /** The detail screen's date: schedule_date. */
    public String getDate() {
        return scheduleDate;
    }

    /** The detail screen's time: schedule_time, "HH:mm". */
    public String getTime() {
        return scheduleTime;
    }

    /** user_name. */
    public String getPatientName() {
        return patientName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
