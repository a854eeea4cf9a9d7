/*
 * Lombok @Data bean with the same input parameters as InputParams minus rateDate: ids, type,
 * traveller, goal, dates, destination, process and activity ids, and vehicle details.
 */
package com.valdador.businesstrip.dto;

import java.util.Date;

import lombok.Data;

@Data
public class InputParamsDto {
    private String id;
    private String type;
    private String personName;
    private String goal;
    private Date startDate;
    private Date finishDate;
    private String city;
    private String country;
    private String transportType;
    private Date advanceDate;
    private String processId;
    private String activityId;
    private String transport;
    private String vehicleBrand;
    private String registrationNumber;
    private String vehicleUserAddress;
    private Integer engineCapacity;
}
