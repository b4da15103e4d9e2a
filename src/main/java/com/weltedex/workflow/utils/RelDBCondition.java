package com.weltedex.workflow.utils;

/**
 * 关系数据库条件: the condition code of a UIQueryBuilder and the SQL operator written before its "?"
 * (the codes of the filter conditions: =, !=, >, >=, <, <=, like)
 */
public enum RelDBCondition {

    EQ("=", "="),
    /**
     * The code "!=" becomes the SQL operator "<>".
     */
    NE("!=", "<>"),
    GT(">", ">"),
    GE(">=", ">="),
    LT("<", "<"),
    LE("<=", "<="),
    LIKE("like", "like");

    private final String code;
    private final String name;

    RelDBCondition(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * SQL operator of a condition code; null for another code
     */
    public static String getName(String code) {
        // A null code or one not listed, such as "null" or "notnull", matches nothing and gives
        // null.
        for (RelDBCondition condition : values()) {
            if (condition.code.equals(code)) {
                return condition.name;
            }
        }
        return null;
    }
}
