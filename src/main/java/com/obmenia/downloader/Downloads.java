/*
 * Groups the downloader's status enums: where a file came from, task state, current low-level
 * operation, current step and error kind. Every enum pairs each constant with an int id and a
 * valueOfId lookup that scans the constants in declaration order and returns NO for any id it
 * doesn't know, so ids must stay unique and any unknown value turns into NO.
 */
package com.obmenia.downloader;

public class Downloads {

    public static enum FileFrom {

        /**
         * Lookup fallback; valueOfId(5) gives NO.
         */
        NO(0),
        /**
         * 网络下载
         */
        WEB(1),
        /**
         * 本地文件
         */
        LOCAL(2);

        /**
         * Int form of the constant; valueOfId maps it back.
         */
        public final int id;

        FileFrom(int id) {
            this.id = id;
        }

        /**
         * Linear scan over three constants: valueOfId(2) returns LOCAL and valueOfId(-1) returns
         * NO.
         */
        public static FileFrom valueOfId(int id) {
            for (FileFrom fileFrom : FileFrom.values()) {
                if (fileFrom.id == id) {
                    return fileFrom;
                }
            }
            return NO;
        }
    }

    /**
     * 任务状态
     */
    public static enum State {

        /**
         * Default and fallback state; DownloadManager also resets unfinished records to it when
         * first built.
         */
        NO(0),
        /**
         * 任务已创建
         */
        CREATE(100),
        /**
         * 等待执行
         */
        PENDING(200),
        /**
         * 任务执行中
         */
        RUNNING(300),
        /**
         * 等待重试
         */
        WAIT_FOR_RETRY(400),
        /**
         * 任务异常
         */
        EXCEPTION(500),
        /**
         * 任务失败
         */
        FAILED(501),
        /**
         * 任务暂停
         */
        PAUSE(600),
        /**
         * 任务删除
         */
        DELETE(700),
        /**
         * 任务完成
         */
        SUCCESS(800);

        /**
         * Ids run in hundreds from CREATE 100 to SUCCESS 800, with EXCEPTION 500 and FAILED 501
         * sharing one band; the gaps leave room for new states without renumbering.
         */
        public final int id;

        State(int id) {
            this.id = id;
        }

        /**
         * Example: valueOfId(501) returns FAILED after checking the six constants before it;
         * valueOfId(450) matches none and returns NO.
         */
        public static State valueOfId(int id) {
            for (State state : State.values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return NO;
        }
    }

    /**
     * 当前执行的操作
     */
    public static enum Task {

        /**
         * Means no operation is recorded; it is also the lookup fallback.
         */
        NO(0),
        /**
         * 获取连接
         */
        CREATE_CONNECTION(1),
        /**
         * 打开连接
         */
        OPEN_CONNECTION(2),
        /**
         * 获取返回码
         */
        GET_RESPONSE_CODE(3),
        /**
         * 创建本地文件
         */
        CREATE_RANDOM_ACCESS_FILE(4),
        /**
         * 获取连接输入流
         */
        GET_IS_FROM_CONNECTION(5),
        /**
         * 文件指针移动
         */
        SEEK_FILE(6),
        /**
         * 下载数据
         */
        TRANSFER_DATA(7),

        /**
         * Numbered 8, after TRANSFER_DATA, so ids still follow declaration order.
         */
        CREATE_FILE_OUTPUT_STREAM(8);

        public final int id;

        Task(int id) {
            this.id = id;
        }

        /**
         * Example: valueOfId(8) returns CREATE_FILE_OUTPUT_STREAM and valueOfId(9) returns NO.
         */
        public static Task valueOfId(int id) {
            for (Task task : values()) {
                if (task.id == id) {
                    return task;
                }
            }
            return NO;
        }
    }

    /**
     * 当前执行的步骤
     */
    public static enum Step {

        /**
         * Means no step is recorded; it is also the lookup fallback.
         */
        NO(0),
        /**
         * 检查 URL
         */
        CHECK_URL(1),
        /**
         * 检查 Dir
         */
        CHECK_DIR(2),
        /**
         * 检查 SD卡
         */
        CHECK_SD_CARD(3),
        /**
         * 检查 网络
         */
        CHECK_NETWORK(4),
        /**
         * 解析资源信息
         */
        PARSE_RESOURCE_INFO(5),
        /**
         * 创建文件目录
         */
        CREATE_FILE_PATH(6),
        /**
         * 检查已存在文件
         */
        CHECK_EXIST_FILE(7),
        /**
         * 清理残留文件
         */
        DELETE_ERROR_FILE(8),
        /**
         * 创建本地文件
         */
        CREATE_LOCAL_FILE(9),
        /**
         * 下载数据
         */
        TRANSFER_DATA(10),
        /**
         * 校验文件
         */
        VERIFY_FILE(11);

        /**
         * Ids 1 to 11 follow declaration order, from CHECK_URL to VERIFY_FILE.
         */
        public final int id;

        Step(int id) {
            this.id = id;
        }

        /**
         * Example: valueOfId(11) returns VERIFY_FILE and valueOfId(12) returns NO, since ids stop
         * at 11.
         */
        public static Step valueOfId(int id) {
            for (Step step : values()) {
                if (step.id == id) {
                    return step;
                }
            }
            return NO;
        }

    }


    /**
     * Each error carries a message text; NO, CAN_NOT_SEEK_FILE, UN_KNOWN_EXCEPTION and
     * NOT_WANTED_NETWORK carry null instead.
     */
    public static enum Error {

        NO(0, null),
        /**
         * URL 不合法
         */
        INVALID_URL(1, "资源地址不合法"),
        /**
         * 没有 SD 卡或无法读写
         */
        NO_SD_CARD(2, "SD 卡不可写"),
        /**
         * 储存空间不足
         */
        NO_AVAILABLE_STORAGE(3, "存储空间不足"),
        /**
         * 无法创建目录
         */
        CAN_NOT_CREATE_FOLDER(4, "无法创建目录"),
        /**
         * 无法创建文件
         */
        CAN_NOT_CREATE_FILE(5, "无法创建文件"),
        /**
         * 无法删除文件
         */
        CAN_NOT_DELETE_FILE(6, "无法删除文件"),
        /**
         * 网络不可用
         */
        NO_NETWORK(7, "网络断开, 请检查网络"),
        /**
         * 网络不支持
         */
        NETWORK_NOT_MATCH(8, "网络不支持下载"),
        /**
         * 资源为空
         */
        EMPTY_CONTENT(9, "资源空"),
        /**
         * 无法解析出资源地址
         */
        NO_RESOURCE_URL(10, "无法解析出资源地址"),
        /**
         * 返回码不支持下载
         */
        ERROR_RESPONSE_CODE(11, "返回码不支持下载"),
        /**
         * 重定向过多
         */
        TOO_MANY_REDIRECTS(12, "重定向过多, 自动取消"),
        /**
         * 无法定位文件
         */
        CAN_NOT_SEEK_FILE(13, null),
        /**
         * 文件丢失
         */
        FILE_MISS(14, "文件丢失"),
        /**
         * 文件长度不匹配
         */
        FILE_LENGTH_NOT_MATCH(15, "文件长度不匹配"),
        /**
         * 文件校验失败
         */
        VERIFY_FAILED(16, "文件校验失败"),
        /**
         * 未知异常
         */
        UN_KNOWN_EXCEPTION(17, null),
        /**
         * 非期望的网络
         */
        NOT_WANTED_NETWORK(18, null),
        /**
         * 文件下载长度不匹配
         */
        DOWNLOAD_FILE_LENGTH_NOT_MATCH(19, "已下载文件长度不匹配"),
        /**
         * 超时
         */
        TIMEOUT(20, "超时"),
        /**
         * 连接被重置
         */
        CONNECTION_RESET(21, "连接被重置"),
        /**
         * 连接被关闭
         */
        CONNECTION_CLOSED(22, "连接被关闭"),
        /**
         * 解析失败
         */
        PARSE_EXCEPTION(23, "解析失败");

        public final int id;
        /**
         * Null for four constants, so code that shows it must handle null.
         */
        public final String errorMsg;

        Error(int id, String errorMsg) {
            this.id = id;
            this.errorMsg = errorMsg;
        }

        /**
         * Example: valueOfId(23) returns PARSE_EXCEPTION; valueOfId(0) and any id above 23 return
         * NO.
         */
        public static Error valueOfId(int id) {
            for (Error error : values()) {
                if (error.id == id) {
                    return error;
                }
            }
            return NO;
        }
    }
}
