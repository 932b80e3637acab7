/*
 * Declares the _id column, marked as an INTEGER primary key, for contracts that extend this
 * interface.
 */
package com.mi.misupport.provigen;

import com.mi.misupport.provigen.annotation.Column;
import com.mi.misupport.provigen.annotation.Id;

public interface ProviGenBaseContract {
    @Id
    @Column("INTEGER")
    String _ID = "_id";
}
