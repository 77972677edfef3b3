/*
 * The Parse backend of the tests: parse-server (from npm) on PostgreSQL, on loopback, with the
 * stand-in of the game's cloud functions (cloud/main.js). On start it seeds the Purchases class
 * from purchases.json.
 *
 *   node index.js      (port PARSE_PORT, default 1337; database PARSE_DATABASE_URI)
 */
'use strict';
const express = require('express');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1337);
const config = {
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://beachhead:beachhead@127.0.0.1:5432/beachhead',
  appId: process.env.PARSE_APP_ID || 'beachhead-app',
  clientKey: process.env.PARSE_CLIENT_KEY || 'beachhead-client',
  masterKey: process.env.PARSE_MASTER_KEY || 'beachhead-master',
  serverURL: `http://127.0.0.1:${port}/parse`,
  cloud: `${__dirname}/cloud/main.js`,
  enableAnonymousUsers: true,
};

async function seed() {
  const headers = {'X-Parse-Application-Id': config.appId, 'X-Parse-Master-Key': config.masterKey,
    'Content-Type': 'application/json'};
  const url = `${config.serverURL}/classes/Purchases`;
  for (const row of require('./purchases.json')) {
    const where = encodeURIComponent(JSON.stringify({product_id: row.product_id}));
    const found = await (await fetch(`${url}?where=${where}`, {headers})).json();
    if (!found.results.length) await fetch(url, {method: 'POST', headers, body: JSON.stringify(row)});
  }
}

(async () => {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', async () => {
    await seed();
    console.log(`parse-server on ${config.serverURL}, Purchases seeded`);
  });
})().catch(error => {
  console.error(error);
  process.exit(1);
});
