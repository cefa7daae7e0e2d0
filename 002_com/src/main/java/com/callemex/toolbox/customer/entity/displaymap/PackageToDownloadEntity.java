/*
 * Plain data holder, with Lombok getters and setters, describing one package to download by
 * identifier, size, package and update types, update time and on-vehicle size.
 */
package com.callemex.toolbox.customer.entity.displaymap;

import com.callemex.toolbox.customer.constants.UpdateType;
import com.callemex.toolbox.customer.model.PackageType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PackageToDownloadEntity {

    private String updateID;
    private double size;
    private PackageType packageType;
    private UpdateType updateType;
    private Integer updateTime;
    private long sizeOnVehicle;
}
