/*
 * A plain mutable pair of a name and a type string, both set by the constructor.
 */
package com.mi.misupport.provigen.model;

public class ContractField {
    public String name;
    public String type;

    public ContractField(final String fieldName, final String fieldType) {
        name = fieldName;
        type = fieldType;
    }
}
