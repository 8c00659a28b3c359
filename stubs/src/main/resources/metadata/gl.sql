-- Stand-in for the host platform: general-ledger tables read by raw SQL only.

-- Balances: one row per org, account master id, currency, book type and assist group.
CREATE TABLE IF NOT EXISTS t_gl_balance (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT,
    faccountid BIGINT,
    fcurrencyid BIGINT,
    fbooktypeid BIGINT,
    fassgrpid BIGINT
);

-- Assist groups: the value of each flex field in a group.
CREATE TABLE IF NOT EXISTS t_gl_assist_bd (
    fid BIGINT,
    fflexfield VARCHAR(100),
    fvalue BIGINT
);
