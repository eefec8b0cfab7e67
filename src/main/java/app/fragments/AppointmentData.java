/*
 * Carries one scheduled appointment's twelve text fields from the schedule list to the detail
 * screen through an Android Parcel. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in that same order straight into the public constructor, so
 * the order in both places must match. CREATOR is what the platform calls to rebuild the object on
 * the receiving side.
 */
package app.fragments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the doctor schedule list (api_get_schedule.php "schedule"), passed to the detail
 * screen as a Parcelable extra.
 */
public class AppointmentData implements Parcelable {

    /**
     * Every value is kept as a string, ids included, and none is checked. A null field passes
     * through writeString and readString and arrives as null.
     */
    private String id;
    private String scheduleId;
    private String doctorId;
    private String date;
    private String time;
    private String patientName;
    private String birthDate;
    private String phone;
    private String doctorName;
    private String specialist;
    private String hospitalName;
    private String formattedTime;

    public AppointmentData(String id, String scheduleId, String doctorId, String date, String time, String patientName, String birthDate, String phone, String doctorName, String specialist, String hospitalName, String formattedTime) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.doctorId = doctorId;
        this.date = date;
        this.time = time;
        this.patientName = patientName;
        this.birthDate = birthDate;
        this.phone = phone;
        this.doctorName = doctorName;
        this.specialist = specialist;
        this.hospitalName = hospitalName;
        this.formattedTime = formattedTime;
    }

    /**
     * Java evaluates arguments left to right, so the twelve readString calls fill the
     * constructor's parameters in order, id first and formattedTime last. Adding a field means
     * adding a parameter, a read here and a write in writeToParcel, all at the same position.
     */
    protected AppointmentData(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<AppointmentData> CREATOR = new Creator<AppointmentData>() {
        @Override
        public AppointmentData createFromParcel(Parcel in) {
            return new AppointmentData(in);
        }

        @Override
        public AppointmentData[] newArray(int size) {
            return new AppointmentData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the Parcel constructor exactly. Because every field is a string,
        // swapping two lines here raises no error and silently swaps those two values on the
        // detail screen.
        dest.writeString(id);
        dest.writeString(scheduleId);
        dest.writeString(doctorId);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(patientName);
        dest.writeString(birthDate);
        dest.writeString(phone);
        dest.writeString(doctorName);
        dest.writeString(specialist);
        dest.writeString(hospitalName);
        dest.writeString(formattedTime);
    }

    public String getId() {
        return id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getDate() {
        return date;
    }

    /** appointment_fromtime, "HH:mm". */
    public String getTime() {
        return time;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getPhone() {
        return phone;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getSpecialist() {
        return specialist;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    /** data_slot, the time slot as the server words it. */
    public String getFormattedTime() {
        return formattedTime;
    }
}
