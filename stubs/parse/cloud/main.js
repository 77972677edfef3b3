/*
 * Stand-in for the game's server part that the app calls (its own cloud code is not part of this
 * project). A receipt is valid for an item when it is a purchase of that item's store product,
 * as the store would hand it over: productId and purchaseToken present and a signature with it.
 */
'use strict';

async function storeProduct(item) {
  const query = new Parse.Query('Purchases');
  query.equalTo('android_product', item);
  return query.first({useMasterKey: true});
}

Parse.Cloud.define('validatePurchase_Android', async request => {
  const {receipt, signature, item} = request.params;
  let purchase;
  try {
    purchase = JSON.parse(receipt);
  } catch (e) {
    return {errorCode: 1, errorString: 'receipt is not JSON'};
  }
  if (!signature || signature === 'NULL') return {errorCode: 2, errorString: 'receipt is not signed'};
  if (!purchase.purchaseToken || purchase.productId !== item) {
    return {errorCode: 3, errorString: `receipt is not a purchase of ${item}`};
  }
  if (!(await storeProduct(item))) return {errorCode: 4, errorString: `unknown product ${item}`};
  return {valid: true, item, purchaseToken: purchase.purchaseToken};
});
