/*
 * Builds the top-level JSON log record. Jackson writes the seven fixed keys in the listed order
 * and drops any that are null. Entries in the additional-properties map are then added as sibling
 * keys. The constructor stamps the time and adds operating-system details to the application name,
 * while the nested PAR and VAR objects are attached as given. The setters store raw values and
 * skip both derived steps.
 */
package com.callemex.toolbox.transverse.model.backendhub;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "TSTP", "LVL", "APP_NAME", "COM_TAG", "STP_TAG", "PAR", "VAR" })
public class PayloadBackendLog {

	@JsonProperty("TSTP")
	private String tSTP;
	@JsonProperty("LVL")
	private String lVL;
	@JsonProperty("APP_NAME")
	private String aPPNAME;
	@JsonProperty("COM_TAG")
	private String cOMTAG;
	@JsonProperty("STP_TAG")
	private String sTPTAG;
	@JsonProperty("PAR")
	private PAR pAR;
	@JsonProperty("VAR")
	private VAR vAR;

	public PayloadBackendLog(String lVL, String aPPNAME, String cOMTAG, String sTPTAG, PAR pAR, VAR vAR) {
		super();
		// The timestamp is taken at construction, in the JVM default time zone, with milliseconds
		// and a numeric offset such as +0100. setTSTP can overwrite it later.
		this.tSTP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
		this.lVL = lVL;
		// A null name stays null, so NON_NULL drops APP_NAME. Otherwise a name "tool" becomes
		// "tool-" + os.name + " " + os.version, for example "tool-Linux " followed by the kernel
		// version. setAPPNAME stores its argument without this suffix.
		if (aPPNAME != null) {
			this.aPPNAME = aPPNAME.concat("-").concat(System.getProperty("os.name")).concat(" ")
					.concat(System.getProperty("os.version"));
		}

		this.cOMTAG = cOMTAG;
		this.sTPTAG = sTPTAG;
		this.pAR = pAR;
		this.vAR = vAR;
	}

	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	@JsonProperty("TSTP")
	public String getTSTP() {
		return tSTP;
	}

	@JsonProperty("TSTP")
	public void setTSTP(String tSTP) {
		this.tSTP = tSTP;
	}

	@JsonProperty("LVL")
	public String getLVL() {
		return lVL;
	}

	@JsonProperty("LVL")
	public void setLVL(String lVL) {
		this.lVL = lVL;
	}

	@JsonProperty("APP_NAME")
	public String getAPPNAME() {
		return aPPNAME;
	}

	@JsonProperty("APP_NAME")
	public void setAPPNAME(String aPPNAME) {
		this.aPPNAME = aPPNAME;
	}

	@JsonProperty("COM_TAG")
	public String getCOMTAG() {
		return cOMTAG;
	}

	@JsonProperty("COM_TAG")
	public void setCOMTAG(String cOMTAG) {
		this.cOMTAG = cOMTAG;
	}

	@JsonProperty("STP_TAG")
	public String getSTPTAG() {
		return sTPTAG;
	}

	@JsonProperty("STP_TAG")
	public void setSTPTAG(String sTPTAG) {
		this.sTPTAG = sTPTAG;
	}

	@JsonProperty("PAR")
	public PAR getPAR() {
		return pAR;
	}

	@JsonProperty("PAR")
	public void setPAR(PAR pAR) {
		this.pAR = pAR;
	}

	@JsonProperty("VAR")
	public VAR getVAR() {
		return vAR;
	}

	@JsonProperty("VAR")
	public void setVAR(VAR vAR) {
		this.vAR = vAR;
	}

	// Returns the live map, not a copy. Each entry is written as a top-level key next to the fixed
	// ones, and JSON keys that match no declared property are stored here through
	// setAdditionalProperty.
	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
