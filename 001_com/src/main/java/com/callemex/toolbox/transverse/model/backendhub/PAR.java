/*
 * Carries toolbox and user details as a JSON object through Jackson annotations. The constructor
 * takes most values from its caller but reads the operating system, country and language from the
 * running JVM's system properties, so those three describe the machine that builds the object. The
 * setters let any field be replaced afterwards. Keys outside the declared properties are kept in a
 * separate map, so they survive a read followed by a write.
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

/**
 * With NON_NULL, any field left null is dropped from the output, so a null vin produces no "vin"
 * key at all. The nine listed keys are written first in this order; entityIdentifier, tokenUsbIpn
 * and vin are not listed, so Jackson writes them after the nine.
 */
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

@JsonProperty("entityIdentifier")
private String entityIdentifier;

@JsonProperty("tokenUsbIpn")
private String tokenUsbIpn;

@JsonProperty("vin")
private String vin;


// The operating system, country and language have no parameters here because the body fills them
// from system properties.
public PAR(String tbxBrand, String tbxType, String tbxVersion, String userAvNextRegion, String tbxInstallationUUID, String tbxSessionUUID, String entityIdentifier, String tokenUsbIpn, String vin) {
super();
this.tbxBrand = tbxBrand;
this.tbxType = tbxType;
this.tbxVersion = tbxVersion;
// The name and version are joined with one space, so "Linux" and "5.15" give "Linux 5.15".
this.tbxOperatingSystem = System.getProperty("os.name").concat(" ").concat(System.getProperty("os.version"));
// The country and language are read once, at construction, and are not refreshed if the properties
// change later.
this.userCountry = System.getProperty("user.country");
this.userLanguage = System.getProperty("user.language");
this.userAvNextRegion = userAvNextRegion;
this.tbxInstallationUUID = tbxInstallationUUID;
this.tbxSessionUUID = tbxSessionUUID;
this.entityIdentifier = entityIdentifier;
this.tokenUsbIpn = tokenUsbIpn;
this.vin=vin;
}

// JsonIgnore keeps the map from being written as a field of its own. Its entries are written
// through the any-getter below.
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

@JsonProperty("entityIdentifier")
public String getEntityIdentifier() {
	return entityIdentifier;
}

@JsonProperty("entityIdentifier")
public void setEntityIdentifier(String entityIdentifier) {
	this.entityIdentifier = entityIdentifier;
}

@JsonProperty("tokenUsbIpn")
public String getTokenUsbIpn() {
	return tokenUsbIpn;
}

@JsonProperty("tokenUsbIpn")
public void setTokenUsbIpn(String tokenUsbIpn) {
	this.tokenUsbIpn = tokenUsbIpn;
}

@JsonProperty("vin")
public String getVin() {
	return vin;
}

@JsonProperty("vin")
public void setVin(String vin) {
	this.vin = vin;
}




// On writing, each entry becomes a top-level key beside the declared properties rather than a
// nested object.
@JsonAnyGetter
public Map<String, Object> getAdditionalProperties() {
return this.additionalProperties;
}

// On reading, any key without a matching declared property lands here. A repeated name replaces
// the value stored earlier.
@JsonAnySetter
public void setAdditionalProperty(String name, Object value) {
this.additionalProperties.put(name, value);
}

}
