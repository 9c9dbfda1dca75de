/*
 * Holds a nested value. At the top are a code, a flag and a message, plus one DataBean with app
 * settings and a list of SsplistBean entries. Each SsplistBean holds a sspid and a ParamBean with
 * AppID and CodeID strings. Every class here is a mutable Serializable bean with a public
 * no-argument constructor and plain getters and setters. None of them checks or copies what it is
 * given.
 */
package com.cylatra.ad.moudle;

import java.io.Serializable;
import java.util.List;

public class InitModule implements Serializable {
    public InitModule() {
    }

    /**
     * Fields keep Java defaults (0, false, null) until a setter runs, so a freshly built
     * InitModule returns null from getData and getMsg.
     */
    private int code;
    private DataBean data;
    private boolean flag;
    private String msg;

    public int getCode() {
        return code;
    }

    /**
     * Returns the stored DataBean reference itself, so edits made through it are seen by this
     * object.
     */
    public DataBean getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Because the nested classes are static, each can be built and filled without an InitModule.
     * Serializing the whole tree also needs the List given to setSsplist to be a serializable
     * implementation.
     */
    public static class DataBean implements Serializable {
        public DataBean() {
        }

        private int appid;
        private String appname;
        private int direction;
        private int downloadtip;
        private int isshownotify;
        /**
         * Keeps whatever reference setSsplist received: null until set, and an empty list or a
         * list with duplicate sspid entries is stored unchanged.
         */
        private List<SsplistBean> ssplist;

        public int getAppid() {
            return appid;
        }

        public String getAppname() {
            return appname;
        }

        public int getDirection() {
            return direction;
        }

        public int getDownloadtip() {
            return downloadtip;
        }

        public int getIsshownotify() {
            return isshownotify;
        }

        /**
         * Returns the live list rather than a copy, so adding or removing entries through it
         * changes this bean.
         */
        public List<SsplistBean> getSsplist() {
            return ssplist;
        }

        public void setAppid(int appid) {
            this.appid = appid;
        }

        public void setAppname(String appname) {
            this.appname = appname;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

        public void setDownloadtip(int downloadtip) {
            this.downloadtip = downloadtip;
        }

        public void setIsshownotify(int isshownotify) {
            this.isshownotify = isshownotify;
        }

        public void setSsplist(List<SsplistBean> ssplist) {
            this.ssplist = ssplist;
        }

        public static class SsplistBean implements Serializable {
            public SsplistBean() {
            }

            /**
             * Null until setParam is called, so callers reading getParam().getAppID() must handle
             * a missing ParamBean.
             */
            private ParamBean param;
            private int sspid;

            public ParamBean getParam() {
                return param;
            }

            public int getSspid() {
                return sspid;
            }

            public void setParam(ParamBean param) {
                this.param = param;
            }

            public void setSspid(int sspid) {
                this.sspid = sspid;
            }

            public static class ParamBean implements Serializable {
                public ParamBean() {
                }

                private String AppID;
                private String CodeID;

                public String getAppID() {
                    return AppID;
                }

                public String getCodeID() {
                    return CodeID;
                }

                public void setAppID(String AppID) {
                    this.AppID = AppID;
                }

                public void setCodeID(String CodeID) {
                    this.CodeID = CodeID;
                }
            }
        }
    }
}
