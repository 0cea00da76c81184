/*
 * ORMLite persister that stores a String array in one text column by joining its elements with
 * "##" and splitting on it when read back; ORMLite obtains the shared instance through
 * getSingleton.
 */
package com.nortedor.db;

import android.text.TextUtils;

import com.nortedor.util.CommonUtil;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

public class ArrayPersister extends StringType {

    private static final String DELIMITER = "##";

    private static final ArrayPersister INSTANCE = new ArrayPersister();

    private ArrayPersister() {
        super(SqlType.STRING, new Class[]{String[].class});
    }

    public static ArrayPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        String[] values = (String[])javaObject;
        if (values == null) {
            return null;
        } else {
            return CommonUtil.joinArray(values, DELIMITER);
        }
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        String stringValue = (String)sqlArg;
        // Both a null and an empty column value read back as null, and an element containing the
        // delimiter would come back split in two.
        if (TextUtils.isEmpty(stringValue)) {
            return null;
        }

        return stringValue.split(DELIMITER);
    }
}
