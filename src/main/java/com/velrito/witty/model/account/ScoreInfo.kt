/*
 * Teacher scores nested in TeacherInfo under the JSON key scoreInfo, mixing float ratings with
 * integer fields; all of them start at zero.
 */
package com.velrito.witty.model.account

class ScoreInfo {
    var level: Int = 0                                          //教师级别
    var evaluation: Float = 0F                                  //学生评分
    var teach: Float = 0F                                       //治学修身
    var normal: Int = 0                                         //普通
    var tefl: Int = 0                                           //对外汉语
    var broadcast: Int = 0                                      //播音主持
}
