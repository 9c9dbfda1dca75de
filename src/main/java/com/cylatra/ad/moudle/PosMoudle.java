/*
 * Holds a code, a flag, a message and a list of DataBean entries. Each DataBean describes one
 * position through ids, count, imgsize, showmodel and a ParamBean with AppID and CodeID strings.
 * Unlike InitModule, the nested classes here have only all-argument constructors, so entries are
 * built fully in one call and can then be changed through setters. Lists and nested beans are
 * stored and returned by reference.
 */
package com.cylatra.ad.moudle;

import java.io.Serializable;
import java.util.List;

public class PosMoudle implements Serializable{
    public PosMoudle() {
    }

    /**
     * Fields keep Java defaults (0, false, null) until set, so getData returns null on a new
     * instance.
     */
    private int code;
    private boolean flag;
    private String msg;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns the stored list itself, so callers that change it change this object.
     */
    public List<DataBean> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * DataBean declares no no-argument constructor, so each instance comes from the nine-argument
     * constructor below. Java serialization still works because the first non-serializable
     * superclass, Object, has one.
     */
    public static class DataBean implements Serializable {
        private int adposid;
        private int adsourceid;
        private int adtypeid;
        private int appid;
        private int count;
        private String imgsize;
        private ParamBean param;
        private int showmodel;
        private int sspid;

        /**
         * Parameter order differs from field order. For example, new DataBean(1, 2, 3, 4, p, "s",
         * 5, 6, 7) sets adsourceid 1, sspid 2, appid 3, adposid 4, param p, imgsize "s", count 5,
         * adtypeid 6 and showmodel 7. Swapping two int arguments compiles silently, so check the
         * order when calling.
         */
        public DataBean(int adsourceid, int sspid, int appid, int adposid, ParamBean param, String imgsize, int count, int adtypeid, int showmodel) {
            this.adsourceid = adsourceid;
            this.sspid = sspid;
            this.appid = appid;
            this.adposid = adposid;
            this.param = param;
            this.imgsize = imgsize;
            this.count = count;
            this.adtypeid = adtypeid;
            this.showmodel = showmodel;
        }

        public int getAdposid() {
            return adposid;
        }

        public int getAdsourceid() {
            return adsourceid;
        }

        public int getAdtypeid() {
            return adtypeid;
        }

        public int getAppid() {
            return appid;
        }

        public int getCount() {
            return count;
        }

        public String getImgsize() {
            return imgsize;
        }

        public ParamBean getParam() {
            return param;
        }

        public int getShowmodel() {
            return showmodel;
        }

        public int getSspid() {
            return sspid;
        }

        public void setAdposid(int adposid) {
            this.adposid = adposid;
        }

        public void setAdsourceid(int adsourceid) {
            this.adsourceid = adsourceid;
        }

        public void setAdtypeid(int adtypeid) {
            this.adtypeid = adtypeid;
        }

        public void setAppid(int appid) {
            this.appid = appid;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setImgsize(String imgsize) {
            this.imgsize = imgsize;
        }

        public void setParam(ParamBean param) {
            this.param = param;
        }

        public void setShowmodel(int showmodel) {
            this.showmodel = showmodel;
        }

        public void setSspid(int sspid) {
            this.sspid = sspid;
        }

        public static class ParamBean implements Serializable {
            /**
             * The first argument becomes AppID and the second CodeID. Both are Strings, so passing
             * them in the wrong order still compiles.
             */
            public ParamBean(String appID, String codeID) {
                AppID = appID;
                CodeID = codeID;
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
