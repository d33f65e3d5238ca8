/*
 * Holds one disease's text fields, filled through setters, and hands them to the detail screen
 * through getters named after its sections, several of which read a differently named field. Every
 * String getter returns null while its setter has not been called.
 */
package medical;

/**
 * A disease: one row of the ills table.
 */
public class DiseaseDetail {
    private String alias;
    private String attention;
    private String cause;
    private String checkups;
    private String conSymptoms;
    private String cure;
    private String department;
    private String description;
    private String diagnosis;
    // -1 until a row is read: DiseaseDetailActivity takes it as "not found".
    private int disid = -1;
    private String name;
    private String prevention;
    private String symptoms;

    public void setAlias(String alias) { this.alias = alias; }
    public void setAttention(String attention) { this.attention = attention; }
    public void setCause(String cause) { this.cause = cause; }
    public void setCheckups(String checkups) { this.checkups = checkups; }
    public void setConSymptoms(String conSymptoms) { this.conSymptoms = conSymptoms; }
    /**
     * The cure stored here is what getTreatment returns.
     */
    public void setCure(String cure) { this.cure = cure; }
    public void setDepartment(String department) { this.department = department; }
    /**
     * The description stored here is what getClinicalManifestation returns.
     */
    public void setDescription(String description) { this.description = description; }
    public void setDiagnosis(String diagnosis) { this.diagnosis = diagnosis; }
    /**
     * Any value is stored as given, so the id stays -1 unless this is called with the row's id.
     */
    public void setDisid(int disid) { this.disid = disid; }
    public void setName(String name) { this.name = name; }
    public void setPrevention(String prevention) { this.prevention = prevention; }
    public void setSymptoms(String symptoms) { this.symptoms = symptoms; }

    // Getters under the names of the detail screen's sections.
    public int getId() { return disid; }
    public String getName() { return name; }
    /** 临床表现: the disease's description. */
    public String getClinicalManifestation() { return description; }
    public String getCause() { return cause; }
    /**
     * Reads symptoms, not conSymptoms, so setConSymptoms never changes this section.
     */
    public String getSymptom() { return symptoms; }
    /** 检查: the check-ups. */
    public String getExamination() { return checkups; }
    public String getDiagnosis() { return diagnosis; }
    public String getTreatment() { return cure; }
    public String getPrevention() { return prevention; }
}
