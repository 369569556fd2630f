/*
 * Collects parameter rows for balance and voucher batch statements, one list per kind of
 * statement, and keeps ids of balances to remove in a set. Callers fill it through the add methods
 * and read the same collections back through the getters.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Params {
 private List<Object[]> newBalParams = new ArrayList<>();
 private List<Object[]> updateEndPeriodParams = new ArrayList<>();
 private List<Object[]> updateBalParams = new ArrayList<>();
 private List<Object[]> updateCurrYBalParams = new ArrayList<>();
 private List<Object[]> updateLaterYBalParams = new ArrayList<>();
 /**
  * A set, so adding the same balance id twice keeps one entry and keeps no insertion order.
  */
 private Set<Long> removeBalIds = new HashSet<>();
 private List<Object[]> coverBalParams = new ArrayList<>();
 /**
  * Unlike the other collections, these two lists are package-visible, so code in this package can
  * reach them without the accessors.
  */
 List<Object[]> delVchParams = new ArrayList<>();

 List<Object[]> addVchParams = new ArrayList<>();

 public void addNewBalParam(Object[] param) {
     newBalParams.add(param);
 }

 public void addUpdateEndPeriodParam(Object[] param) {
     updateEndPeriodParams.add(param);
 }

 public void addUpdateBalParam(Object[] param) {
     updateBalParams.add(param);
 }

 public void addUpdateCurrYBalParam(Object[] param) {
     updateCurrYBalParams.add(param);
 }

 public void addUpdateLaterYBalParam(Object[] param) {
     updateLaterYBalParams.add(param);
 }

 public void addRemoveBalId(long balId) {
     removeBalIds.add(balId);
 }
 public void addAddVchParams(Object[] param) {

     addVchParams.add(param);
 }

 public void addCoverBalParams(Object[] coverBalParam){
  coverBalParams.add(coverBalParam);
 }

 /**
  * The getters return the collections themselves, so a caller's changes show up in later reads.
  */
 public List<Object[]> getNewBalParams() {
     return newBalParams;
 }

 public List<Object[]> getUpdateEndPeriodParams() {
     return updateEndPeriodParams;
 }

 public List<Object[]> getUpdateBalParams() {
     return updateBalParams;
 }

 public List<Object[]> getUpdateCurrYBalParams() {
     return updateCurrYBalParams;
 }

 public List<Object[]> getUpdateLaterYBalParams() {
     return updateLaterYBalParams;
 }

 public Set<Long> getRemoveBalIds() {
     return removeBalIds;
 }
 public List<Object[]> getAddVchParams() {
     return addVchParams;
 }

 public List<Object[]> getDelVchParams() {
  return delVchParams;
 }

 public void addDelVchParams(Object[] param) {
  delVchParams.add(param);
 }

 public List<Object[]> getCoverBalParams(){return coverBalParams;}
}
