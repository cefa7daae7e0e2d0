/*
 * Describes the fixed context of a log record: the tool's brand, type and version, the host
 * operating system, the user's country and language, a region, installation and session
 * identifiers, and a vin value. The constructor takes the caller's values and reads the rest from
 * JVM system properties once, at construction, so later changes to those properties never reach an
 * existing instance. Jackson writes the non-null keys in the listed order and adds map entries as
 * further keys.
 */
package com.callemex.toolbox.transverse.model.backendhub;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "tbxBrand",
    "tbxType",
    "tbxVersion",
    "tbxOperatingSystem",
    "userCountry",
    "userLanguage",
    "userAvNextRegion",
    "tbxInstallationUUID",
    "tbxSessionUUID"
})
public class PAR {

    @JsonProperty("tbxBrand")
    private String tbxBrand;
    @JsonProperty("tbxType")
    private String tbxType;
    @JsonProperty("tbxVersion")
    private String tbxVersion;
    @JsonProperty("tbxOperatingSystem")
    private String tbxOperatingSystem;
    @JsonProperty("userCountry")
    private String userCountry;
    @JsonProperty("userLanguage")
    private String userLanguage;
    @JsonProperty("userAvNextRegion")
    private String userAvNextRegion;
    @JsonProperty("tbxInstallationUUID")
    private String tbxInstallationUUID;
    @JsonProperty("tbxSessionUUID")
    private String tbxSessionUUID;
    // vin is not listed in JsonPropertyOrder, so Jackson writes it after the nine ordered keys
    // rather than in a fixed slot.
    @JsonProperty("vin")
    private String vin;

    // Parameter order differs from JSON order: userAvNextRegion is the fourth argument here but
    // the seventh key in the output, so positional calls must follow this signature.
    public PAR(String tbxBrand, String tbxType, String tbxVersion, String userAvNextRegion, String tbxInstallationUUID,
            String tbxSessionUUID, String vin) {
        super();
        this.tbxBrand = tbxBrand;
        this.tbxType = tbxType;
        this.tbxVersion = tbxVersion;
        // Joins name and version with a space, so "Linux" and a kernel version give "Linux "
        // followed by that version. Both are standard JVM properties read at this moment.
        this.tbxOperatingSystem = System.getProperty("os.name").concat(" ").concat(System.getProperty("os.version"));
        // If the JVM has no user.country or user.language property, the field stays null and
        // NON_NULL leaves the key out.
        this.userCountry = System.getProperty("user.country");
        this.userLanguage = System.getProperty("user.language");
        this.userAvNextRegion = userAvNextRegion;
        this.tbxInstallationUUID = tbxInstallationUUID;
        this.tbxSessionUUID = tbxSessionUUID;
        this.vin = vin;
    }

    // Declared after the constructor, but Java runs field initialisers before the constructor
    // body, so the map is never null.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("tbxBrand")
    public String getTbxBrand() {
        return tbxBrand;
    }

    @JsonProperty("tbxBrand")
    public void setTbxBrand(String tbxBrand) {
        this.tbxBrand = tbxBrand;
    }

    @JsonProperty("tbxType")
    public String getTbxType() {
        return tbxType;
    }

    @JsonProperty("tbxType")
    public void setTbxType(String tbxType) {
        this.tbxType = tbxType;
    }

    @JsonProperty("tbxVersion")
    public String getTbxVersion() {
        return tbxVersion;
    }

    @JsonProperty("tbxVersion")
    public void setTbxVersion(String tbxVersion) {
        this.tbxVersion = tbxVersion;
    }

    @JsonProperty("tbxOperatingSystem")
    public String getTbxOperatingSystem() {
        return tbxOperatingSystem;
    }

    @JsonProperty("tbxOperatingSystem")
    public void setTbxOperatingSystem(String tbxOperatingSystem) {
        this.tbxOperatingSystem = tbxOperatingSystem;
    }

    @JsonProperty("userCountry")
    public String getUserCountry() {
        return userCountry;
    }

    @JsonProperty("userCountry")
    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    @JsonProperty("userLanguage")
    public String getUserLanguage() {
        return userLanguage;
    }

    @JsonProperty("userLanguage")
    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    @JsonProperty("userAvNextRegion")
    public String getUserAvNextRegion() {
        return userAvNextRegion;
    }

    @JsonProperty("userAvNextRegion")
    public void setUserAvNextRegion(String userAvNextRegion) {
        this.userAvNextRegion = userAvNextRegion;
    }

    @JsonProperty("tbxInstallationUUID")
    public String getTbxInstallationUUID() {
        return tbxInstallationUUID;
    }

    @JsonProperty("tbxInstallationUUID")
    public void setTbxInstallationUUID(String tbxInstallationUUID) {
        this.tbxInstallationUUID = tbxInstallationUUID;
    }

    @JsonProperty("tbxSessionUUID")
    public String getTbxSessionUUID() {
        return tbxSessionUUID;
    }

    @JsonProperty("tbxSessionUUID")
    public void setTbxSessionUUID(String tbxSessionUUID) {
        this.tbxSessionUUID = tbxSessionUUID;
    }

    @JsonProperty("vin")
    public String getVin() {
        return vin;
    }

    @JsonProperty("vin")
    public void setVin(String vin) {
        this.vin = vin;
    }

    // Returns the live map. Entries put there, or gathered from unknown JSON keys, appear as extra
    // top-level keys of this object.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
